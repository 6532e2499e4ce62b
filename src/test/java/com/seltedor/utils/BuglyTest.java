/*
 * Verifies that BuglyUtils starts Bugly on the glzp channel, passes the user id, user data and
 * scene tag to CrashReport, and writes crash reports into Bugly's own SQLite store. The reported
 * helper finds Bugly's open database through SQLiteDebug and searches the report blobs for text,
 * and the test polls it with waitFor until the write lands. Later calls with a zero tag, input
 * that is not JSON, or an empty user must leave the earlier values in place.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDebug;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tmgp.glzp.GlzpTestBase;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BuglyTest extends GlzpTestBase {
    /**
     * Whether Bugly's crash table holds a report with this text. Bugly keeps its database open
     * from its first start in the run, wherever that was.
     */
    private static boolean reported(String text) {
        // SQLiteDebug lists only databases currently open in the process, which is why Bugly
        // keeping its database open matters here.
        for (SQLiteDebug.DbStats db : SQLiteDebug.getDatabaseInfo().dbStats) {
            if (!db.dbName.endsWith("/bugly_db_")) {
                continue;
            }
            // A separate read-only handle is used, and try-with-resources closes both the handle
            // and the cursor.
            try (SQLiteDatabase read = SQLiteDatabase.openDatabase(db.dbName, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor crashes = read.rawQuery("select _dt from t_cr", null)) {
                while (crashes.moveToNext()) {
                    // Each report's _dt blob is decoded as UTF-8 and searched for the text.
                    if (new String(crashes.getBlob(0), StandardCharsets.UTF_8).contains(text)) {
                        return true;
                    }
                }
            } catch (RuntimeException notYetWritten) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void crashReportsReachBugly() throws Exception {
        BuglyUtils.getInstance().initBugly();
        assertEquals("glzp", CrashReport.getAppChannel());
        BuglyUtils.reportCrash("player42", "牌局结算失败");
        assertEquals("牌局结算失败", CrashReport.getUserData(glzp, "player42"));
        assertEquals("player42", CrashReport.getUserId());
        // The stored report carries a fixed prefix in front of the message passed to reportCrash.
        assertTrue(waitFor(() -> reported("报错信息牌局结算失败")));

        BuglyUtils.setBuglyExtraInfo("{\"userId\":\"player43\",\"sceneTag\":7}");
        assertEquals("player43", CrashReport.getUserId());
        assertEquals(7, CrashReport.getUserSceneTagId(glzp));
        BuglyUtils.setBuglyExtraInfo("{\"sceneTag\":0}");
        BuglyUtils.setBuglyExtraInfo("not json");
        BuglyUtils.reportCrash("", "空用户");
        assertEquals("player43", CrashReport.getUserId());
        assertEquals(7, CrashReport.getUserSceneTagId(glzp));

        // testCrash throws on purpose; only the start of its message is fixed.
        RuntimeException crash = assertThrows(RuntimeException.class, BuglyUtils::testCrash);
        assertTrue(crash.getMessage().startsWith("This Crash create for Test!"));
    }
}
