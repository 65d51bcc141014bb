/*
 * Starts the app and checks that the tab labels for mail, calendar, notes, people and settings are
 * on screen. With no mail account, the mail tab offers a way to Settings, and that button switches
 * to tab 4 where accounts are set up.
 */
package app.torteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithItsFiveTabs() {
        MainActivity a = Drive.start();
        for (int id : new int[]{R.string.tab_mail, R.string.tab_calendar, R.string.tab_notes,
                R.string.tab_people, R.string.settings})
            assertTrue(Drive.shows(a, a.getString(id)));
        // Fixes the mail tab's label in the default resources as "Mail".
        assertEquals("Mail", a.getString(R.string.tab_mail));
        // With no account, the mail tab leads to Settings.
        assertTrue(Drive.shows(a, a.getString(R.string.mail_none_title)));
        Drive.tap(a, a.getString(R.string.go_settings));
        assertEquals(4, a.tab);
        assertTrue(Drive.shows(a, a.getString(R.string.set_accounts)));
    }
}
