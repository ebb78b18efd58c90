/*
 * Runs UserDBOperate's insert, find, update and delete on one user, checking each step with a
 * lookup.
 */
package com.selmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmetix.db.UserDBOperate;
import com.selmetix.vo.LocalUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void storesAndFindsUsers() {
        LocalUserInfo info = new LocalUserInfo();
        // The apostrophe checks that a name containing a quote character is stored and found
        // again.
        info.userName = "o'neil";
        info.userPassword = "secret";
        info.type = "1";
        UserDBOperate.insertInfo(info);

        assertEquals("secret", UserDBOperate.findInfo("o'neil").userPassword);
        assertNull(UserDBOperate.findInfo("nobody"));

        info.userPassword = "changed";
        UserDBOperate.updateInfo(info);
        // Both get(0) and the later size of 0 assume the table held no other user when the test
        // began.
        assertEquals("changed", UserDBOperate.findUserList().get(0).userPassword);

        UserDBOperate.deleteInfo(info);
        assertEquals(0, UserDBOperate.findUserList().size());
    }
}
