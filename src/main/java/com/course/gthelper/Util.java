/*
 * Turns a timetable JSON export into twenty week files for the watch and deletes them afterwards,
 * with helpers that convert between "H:MM" text and fractional hours. dealCourse reads the whole
 * file, sorts every course into week (1–20) and day (0–6) buckets, and writes week i to
 * data/cos<i> as a compact JSON array of seven day arrays. clear removes those same twenty files.
 */
package com.course.gthelper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

    //处理课表文件
    public static String dealCourse(File file,Context context) {
        String startDate;
        File destDir = context.getExternalFilesDir("data");
        try {
            InputStream in = new FileInputStream(file);
            // The buffer is sized by available() and filled by one read.
            byte[] buffer = new byte[in.available()];
            int size = in.read(buffer);
            System.out.println("whole size:" + size);
            in.close();
            JSONObject data = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            startDate = data.has("start") ? data.getString("start") : data.getString("startDate");
            JSONArray courses = data.getJSONArray("courses");

            // slots[week][day] stores {day, course index} pairs pointing back into courses; more
            // than seven day arrays overruns the second index, and dealCourse returns null.
            ArrayList<int[]>[][] slots = new ArrayList[20][7];
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 7; j++) {
                    slots[i][j] = new ArrayList<>();
                }
            }

            for (int i = 0; i < courses.length(); i++) {
                JSONArray dayCourses = courses.getJSONArray(i);
                for (int j = 0; j < dayCourses.length(); j++) {
                    JSONArray week = dayCourses.getJSONObject(j).getJSONArray("week");
                    // An empty week list puts the course in all 20 weeks.
                    if (week.length() == 0) {
                        for (int k = 0; k < 20; k++) {
                            slots[k][i].add(new int[]{i, j});
                        }
                        continue;
                    }
                    for (int k = 0; k < week.length(); k++) {
                        int st, ed;
                        String single = week.getString(k);
                        // A week entry is a single number such as "5" or a range such as "3-8",
                        // which fills slots 2 to 7; weeks above 20 are dropped, and week 0 gives
                        // index -1, so the method returns null.
                        if (!single.contains("-")) {
                            st = Integer.parseInt(single);
                            ed = st;
                        } else {
                            String[] range = single.split("-");
                            st = Integer.parseInt(range[0]);
                            ed = Integer.parseInt(range[1]);
                        }
                        for (int m = st; m <= 20 && m <= ed; m++) {
                            slots[m - 1][i].add(new int[]{i, j});
                        }
                    }


                }
            }

            for (int i = 0; i < 20; i++) {
                JSONArray days = new JSONArray();
                for (int j = 0; j < 7; j++) {
                    days.put(new JSONArray());
                }
                for (int j = 0; j < 7; j++) {
                    for (int[] slot : slots[i][j]) {
                        JSONObject course = courses.getJSONArray(slot[0]).getJSONObject(slot[1]);
                        JSONObject entry = new JSONObject();
                        entry.put("n", course.getString("name"));
                        entry.put("p", course.getString("place"));
                        entry.put("s", course.getString("s"));
                        // End time is start plus length: "8:00" and "1:45" give 8.0 + 1.75 = 9.75,
                        // written as "09:45".
                        entry.put("e", numToTime(timeToNum(course.getString("s")) + timeToNum(course.getString("l"))));
                        days.getJSONArray(j).put(entry);
                    }
                }
                // Removing every space shrinks the payload but also strips spaces inside names and
                // places; weeks with no courses are still written, as seven empty arrays.
                byte[] bytes = days.toString().replace(" ", "").getBytes();
                File output = new File(destDir, "cos" + i);
                FileOutputStream fileOutputStream = new FileOutputStream(output);
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
                fileOutputStream.close();

            }

        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }
        return startDate;
    }

    /**
     * Deletes cos0 to cos19 in the data directory and skips those that are missing.
     */
    public static void clear(Context context) {
        File dir = context.getExternalFilesDir("data");
        for (int i=0;i<20;i++) {
            File file = new File(dir,"cos"+i);
            if (file.exists()) {
                file.delete();
            }
        }

    }

    /**
     * "8:30" becomes 8 + 30/60 = 8.5; text without a colon makes parts[1] throw.
     */
    public static double timeToNum(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) + Double.parseDouble(parts[1]) / 60;
    }

    public static String numToTime(Double hours) {
        // Hours and minutes come from one rounded count: for 9.75, 585 % 60 gives 45 minutes.
        int minutes = (int) Math.round(hours * 60);
        return fill(minutes / 60) + ":" + fill(minutes % 60);
    }

    /**
     * Pads to two digits, so 9 becomes "09" and 45 stays "45".
     */
    private static String fill(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

}
