/*
 * Holds one user's profile as public fields and turns its coded values into display text. Smoke,
 * salary, relationship and constellation are stored as int ordinals of nested enums, whose
 * getValue looks up a string resource by a prefix plus the lowercased constant name, with ordinal
 * 0 meaning not set. Static helpers derive age and constellation from a dash-separated
 * year-month-day birthday string and write them back into the user, and getPickerList builds
 * option lists whose positions line up with those ordinals. The other methods build summary
 * strings, parse the movie answers lazily from JSON and copy ID lists into strings.
 */
package com.lorvitec.paymovie.user;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserObject {
    public int userID = 0;
    public String facebookID = "";

    public String phone = "";
    public String avatar = "";
    public String coverPhoto = "";
    public String birthday = "";
    public int age = 0;

    public int height = 0;
    public int weight = 0;
    public String screenName = "";
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public int lastLoginTime = 0;
    public int gender = 0;   // 0: not set, 1: male, 2:female
    @Deprecated
    public ArrayList<String> photos = new ArrayList<String>();
    public ArrayList<String> diarys = new ArrayList<String>();
    public ArrayList<String> carPhotos = new ArrayList<String>();
    public ArrayList<Integer> postIDs = new ArrayList<Integer>();
    public ArrayList<Integer> reviewsIDs = new ArrayList<Integer>();
    public String aboutMe = "";
    public String career = "";
    public float averageRating = 0f;
    public int ratingCount = 0;
    public int isFrozen = 0;
    public int attendCount = 0;
    public int visitCount = 0;
    public int point = 0;
    public int constellation = 0;
    public int relationship = 0;
    public int smoke = 0;   // ordinal of SMOKE
    public String residence = "";
    public int salary = 0;   // ordinal of SALARY

    public boolean isInterested = false;
    public boolean isBlock = false;

    public int canOpenFacebookPage = 0;
    public double latitude = 0;
    public double longitude = 0;

    /**
     * Parsed cache of movieIntroString, filled on the first getMovieIntro call; once set it is not
     * rebuilt when movieIntroString changes.
     */
    public JSONObject movieIntro;
    public String movieIntroString;
    public int openingDateID;


    public String getLoginTime() {
        return Helper.toElapsedTimeString(lastLoginTime);
    }

    /**
     * Set as a side effect of getConstellationString and calculateConstellation; the three private
     * holders below are likewise overwritten on each call of their getters.
     */
    public CONSTELLATION constellationUtil;
    private SMOKE smokeUtil;
    private SALARY salaryUtil;
    private RELATIONSHIP relationshipUtil;

    public String getConstellationString() {
        // Indexes values() directly, so constellation has to be 0 to 12; for example 1 gives
        // AQUARIUS.
        constellationUtil = CONSTELLATION.values()[constellation];
        return constellationUtil.getValue();
    }

    public String getSmokeString() {
        smokeUtil = SMOKE.values()[smoke];
        return smokeUtil.getValue();
    }

    public String getSalaryString() {
        salaryUtil = SALARY.values()[salary];
        return salaryUtil == null ? Helper.getString(R.string.system_noValue) : salaryUtil.getValue();
    }

    public String getRelationshipString() {
        // RELATIONSHIP.get turns negative or too-large values into NOT_SET, so for example 9 shows
        // the no-value string.
        relationshipUtil = RELATIONSHIP.get(relationship);
        return relationshipUtil == null ? Helper.getString(R.string.system_noValue) : relationshipUtil.getValue();

    }

    public String getGenderString() {
        // Any value other than 1 or 2, including 0, gives an empty string.
        return gender == GENDER_FEMALE ? Helper.getString(R.string.system_female) : gender == GENDER_MALE ? Helper.getString(R.string.system_male) : "";
    }

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int MIN_AGE = 18;
    public static final int MAX_AGE = 100;
    public static final int MIN_HEIGHT = 140;
    public static final int MAX_HEIGHT = 220;


    /**
     * Age is only the current calendar year minus the birth year, with month and day ignored, so a
     * birthday starting "1990-" gives the current year minus 1990. A null or empty birthday
     * returns MIN_AGE without touching user.age, while an unparsable year logs and still stores
     * MIN_AGE into user.age.
     */
    public static int calculateAge(UserObject user) {
        int age = MIN_AGE;
        if (user.birthday == null || user.birthday.isEmpty())
            return age;
        try {
            int birthYear = Integer.valueOf(user.birthday.split("-")[0]);
            age = Calendar.getInstance().get(Calendar.YEAR) - birthYear;
        } catch (Exception e) {
            Helper.logE("Fail at calculate Age : ", e);
        }
        user.age = age;
        return age;
    }

    /**
     * List positions match the stored values. For the enum types index i is ordinal i, with
     * NOT_SET's no-value text first. For AGE index 0 is 18 years. HEIGHT puts the no-value entry
     * at index 0, so index 1 is 140 cm and index 81 is 220 cm. GENDER holds male, then female.
     */
    public static ArrayList<String> getPickerList(PICKER_TYPE type) {
        ArrayList<String> newList = new ArrayList<String>();
        switch (type) {
            case CONSTELLATION:

                for (CONSTELLATION c : CONSTELLATION.values())
                    newList.add(c.getValue());

                break;
            case AGE:
                for (int i = UserObject.MIN_AGE; i <= UserObject.MAX_AGE; i++)
                    newList.add(String.format(Helper.getString(R.string.dateCell_meta_age_years), i));
                break;
            case HEIGHT:
                newList.add(Helper.getString(R.string.system_noValue));
                for (int i = UserObject.MIN_HEIGHT; i <= UserObject.MAX_HEIGHT; i++)
                    newList.add(i + " cm");
                break;
            case GENDER:
                newList.add(Helper.getString(R.string.system_male));
                newList.add(Helper.getString(R.string.system_female));
                break;
            case RELATIONSHIP_STATUS:
                for (RELATIONSHIP r : RELATIONSHIP.values())
                    newList.add(r.getValue());
                break;
            case SMOKE:
                for (SMOKE s : SMOKE.values())
                    newList.add(s.getValue());
                break;
            case SALARY:
                for (SALARY s : SALARY.values())
                    newList.add(s.getValue());
                break;
        }
        return newList;
    }

    public enum PICKER_TYPE {
        AGE, HEIGHT, GENDER, RELATIONSHIP_STATUS, SALARY, CONSTELLATION, SMOKE;
        public ArrayList<String> getPickerList() {
            ArrayList<String> newList = new ArrayList<String>();
            return newList;
        }
    }


    public enum CONSTELLATION {
        NOT_SET,
        AQUARIUS,
        PISCES,
        ARIES,
        TAURUS,
        GEMINI,
        CANCER,
        LEO,
        VIRGO,
        LIBRA,
        SCORPIO,
        SAGITTARIUS,
        CAPRICORN;


        /**
         * For each month, starting with January, the day on which the next sign begins; a day
         * below the entry belongs to the previous month's sign.
         */
        public static final int[] constellationEdgeDay = {21, 20, 21, 21, 22, 22, 23, 24, 24, 24, 23, 22};
        /**
         * Leaves out NOT_SET, so position k holds the sign with ordinal k+1, and index m-1 is the
         * sign that begins in month m.
         */
        public static final CONSTELLATION[] constellationArr = {AQUARIUS, PISCES, ARIES, TAURUS, GEMINI, CANCER, LEO, VIRGO, LIBRA, SCORPIO, SAGITTARIUS, CAPRICORN};

        /**
         * The resource name is built from the constant, so LEO looks up constellation_leo; NOT_SET
         * uses the shared no-value string.
         */
        public String getValue() {
            if (ordinal() == 0)
                return Helper.getString(R.string.system_noValue);
            else
                return Helper.getString(Helper.getResourceID("string", "constellation_" + name().toLowerCase()));
        }

        /**
         * Trace: month 2, day 15 is below 20, so month becomes 1 and the result is AQUARIUS; month
         * 3, day 25 stays in month 3 and gives ARIES; month 1, day 5 drops to month 0 and wraps to
         * CAPRICORN. The result is also written to user.constellationUtil and user.constellation
         * as its ordinal, so AQUARIUS is stored as 1; every early return gives null and leaves the
         * user untouched.
         */
        public static CONSTELLATION calculateConstellation(UserObject user) {
            CONSTELLATION constellation = null;
            if (user.birthday == null || user.birthday.trim().length() == 0) {
                Helper.logE("the birthday is null");
                return constellation;
            }
            String[] birthdayComponent = user.birthday.split("-");
            if (birthdayComponent.length != 3) {
                Helper.logE("the birthday form is not invalid");
                return constellation;
            }

            int month = Integer.parseInt(birthdayComponent[1]);
            int day = Integer.parseInt(birthdayComponent[2]);
            // A zero month or day, or a month above 12, returns null; the day is not checked
            // against an upper bound.
            if (month == 0 || day == 0 || month > 12)//setting is error
                return constellation;
            if (day < constellationEdgeDay[month - 1])
                month--;
            if (month > 0)
                constellation = constellationArr[month - 1];
            else
                constellation = constellationArr[11];

            user.constellationUtil = constellation;
            user.constellation = user.constellationUtil.ordinal();
            return constellation;
        }
    }

    public enum SMOKE {
        NOT_SET,
        NO,
        SOMTIMES,
        YES;

        /**
         * For example, SOMTIMES reads the smoke_somtimes resource.
         */
        public String getValue() {
            if (ordinal() == 0)
                return Helper.getString(R.string.system_noValue);
            else
                return Helper.getString(Helper.getResourceID("string", "smoke_" + name().toLowerCase()));
        }
    }

    public enum RELATIONSHIP {
        NOT_SET,
        SINGLE,
        HARD_TO_SAY,
        OPEN,
        MARRIED,
        WIDOWED,
        IN_LOVE;

        /**
         * Out-of-range values such as -1 or 7 map to NOT_SET instead of throwing.
         */
        public static RELATIONSHIP get(int value) {
            if (value < 0)
                return NOT_SET;
            else if (value >= (RELATIONSHIP.values().length))
                return NOT_SET;
            else
                return RELATIONSHIP.values()[value];
        }

        public String getValue() {
            if (ordinal() == 0)
                return Helper.getString(R.string.system_noValue);
            else
                return Helper.getString(Helper.getResourceID("string", "relationship_" + name().toLowerCase()));
        }
    }


    public enum SALARY {
        NOT_SET,
        VERY_LOW,
        LOW,
        MEDIUM,
        HIGH,
        VERY_HIGH,
        ULTRA_HIGH;

        /**
         * For example, VERY_HIGH reads the salary_very_high resource.
         */
        public String getValue() {
            if (ordinal() == 0)
                return Helper.getString(R.string.system_noValue);
            else
                return Helper.getString(Helper.getResourceID("string", "salary_" + name().toLowerCase()));
        }
    }


    /**
     * Segments are joined with " | ": the gender text, the age only when it is nonzero, the sign
     * only when constellation is nonzero, then the visit count. With gender 0 the string starts
     * with " | ".
     */
    public String getInfo() {
        return getGenderString() + " | "
                + (age == 0 ? "" : Helper.getString(R.string.ageCount, age) + " | ")
                + (constellation == 0 ? "" : getConstellationString() + " | ")
                + Helper.getString(R.string.visitCount, visitCount);
    }

    public String getNameAndInfo() {
        return screenName + " | " + getInfo();
    }

    public boolean isMe() {
        // Compares against the logged-in user's ID from SelfUser.
        return SelfUser.get().getID() == userID;
    }

    /**
     * Keys into the movie intro JSON object, one per question that UserInfoView shows.
     */
    public static final String Q1_KEY = "Q1";
    public static final String Q2_KEY = "Q2";
    public static final String Q3_KEY = "Q3";
    /**
     * A null or empty string is replaced by an empty JSON object's text, so the parse succeeds and
     * every key returns "". A parse failure returns "" and leaves movieIntro null, so the next
     * call parses again.
     */
    public String getMovieIntro(String question) {
        if(movieIntroString==null||movieIntroString.isEmpty())
            movieIntroString = new JSONObject().toString();
        if(movieIntro==null)
        try {
            movieIntro = new JSONObject(movieIntroString);
        } catch (JSONException e) {
            Helper.logE(e);
            return "";
        }
        // A missing key gives an empty string through optString's default.
        return movieIntro.optString(question, "");
    }

    /**
     * Each set field adds one line of title, two tabs, value and a newline, in the fixed order
     * below. Unset fields (zero ints, null or empty strings) are skipped, so an empty profile
     * gives an empty string.
     */
    public String getBaseIntro(){
        String newString = "";
        String format = "%s\t\t%s\n";
        if(aboutMe!=null&&!aboutMe.isEmpty())
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_aboutMe),aboutMe);
        if(age!=0)
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_age),age);
        if(constellation!=0)
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_constellation),getConstellationString());
        if(height!=0)
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_height),height);
        if(career!=null&&!career.isEmpty())
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_career),career);
        if(residence!=null&&!residence.isEmpty())
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_location),residence);
        if(relationship!=0)
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_relationship),getRelationshipString());
        if(smoke!=0)
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_smoke),getSmokeString());
        if(salary!=0)
            newString+= String.format(format,Helper.getString(R.string.editProfileVC_cellTitle_salary),getSalaryString());

        return newString;
    }

    /**
     * Converts postIDs, not diarys, into decimal strings; a null list gives an empty one.
     */
    public ArrayList<String> getDiaryPhotos() {
        ArrayList<String> postStringIDs;
        if (postIDs == null)
            postStringIDs = new ArrayList<String>();
        else {
            postStringIDs = new ArrayList<String>();
            for (Integer id : postIDs)
                postStringIDs.add(String.valueOf(id));
        }
        return postStringIDs;
    }

    public ArrayList<String> getAlbumPhotos(){
        // Returns a new list, so callers can change it without altering carPhotos.
        ArrayList<String> photos = new ArrayList<String>();
        if(carPhotos!=null)
            photos.addAll(carPhotos);

        return photos;
    }

    /*****************
     * get reviewsIDs (in String)
     ******************************/
    public ArrayList<String> getReviewsIDs() {
        // A new list is built on each call, so changes by the caller do not reach reviewsIDs; a
        // null reviewsIDs gives an empty list.
        ArrayList<String> reviewsStringIDs;
        if (reviewsIDs == null)
            reviewsStringIDs = new ArrayList<String>();
        else {
            reviewsStringIDs = new ArrayList<String>();
            for (Integer id : reviewsIDs)
                reviewsStringIDs.add(String.valueOf(id));
        }
        return reviewsStringIDs;
    }

    /**
     * Gives the same output as getDiaryPhotos: postIDs as decimal strings, or an empty list when
     * postIDs is null.
     */
    public ArrayList<String> getPostIDs() {
        ArrayList<String> postStringIDs;
        if (postIDs == null)
            postStringIDs = new ArrayList<String>();
        else {
            postStringIDs = new ArrayList<String>();
            for (Integer id : postIDs)
                postStringIDs.add(String.valueOf(id));
        }
        return postStringIDs;
    }

}
