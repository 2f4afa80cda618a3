/*
 * Tests Util.dealCourse on timetable files written to the cache folder, reading the weekly part
 * files it leaves in the external data folder, then checks that Util.clear removes them.
 */
package com.course.gthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Single quotes become double quotes so the JSON literals need no escapes. Returns
     * dealCourse's date, or null for a bad file.
     */
    private String deal(String json) throws Exception {
        File file = new File(context.getCacheDir(), "t.cos");
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return Util.dealCourse(file, context);
    }

    private File part(int week) {
        return new File(context.getExternalFilesDir("data"), "cos" + week);
    }

    private String read(int week) throws Exception {
        return new String(Files.readAllBytes(part(week).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dealCourseWritesTwentyWeeklyParts() throws Exception {
        // Week '5' lands in part 4 and '15-20' in parts 14 to 19, so week 1 is part 0, and an
        // empty week list puts PE in every part. Spaces are dropped from name and place, and end
        // is start plus length (8:00 + 1:45 = 09:45, 6:38 + 0:22 = 07:00). Two days are padded to
        // seven, and start wins over startDate.
        assertEquals("2026-09-07", deal("{'start':'2026-09-07','startDate':'2026-03-02','courses':["
                + "[{'name':'Data Structures','place':'A 1','s':'8:00','l':'1:45','week':['5','15-20']}],"
                + "[{'name':'PE','place':'G','s':'6:38','l':'0:22','week':[]}]]}"));
        String pe = "[{'n':'PE','p':'G','s':'6:38','e':'07:00'}]";
        String withDs = "[[{'n':'DataStructures','p':'A1','s':'8:00','e':'09:45'}]," + pe + ",[],[],[],[],[]]";
        String withoutDs = "[[]," + pe + ",[],[],[],[],[]]";
        assertEquals(withoutDs.replace('\'', '"'), read(0));
        assertEquals(withDs.replace('\'', '"'), read(4));
        assertEquals(read(0), read(5));
        assertEquals(read(0), read(13));
        assertEquals(read(4), read(14));
        assertEquals(read(4), read(19));

        // Without start, startDate is returned.
        assertEquals("2026-03-02", deal("{'startDate':'2026-03-02','courses':[]}"));
        Util.clear(context);
        assertFalse(part(0).exists() || part(19).exists());
    }

    @Test
    public void malformedFileGivesNull() throws Exception {
        assertNull(deal("not a timetable"));
    }
}
