/*
 * Holds a table of mobile country codes, each paired with a lowercase two-letter country code and
 * an MNC length, and answers the reverse lookup from country code to MCC. The static block fills
 * the table once and sorts it by MCC. getMccForIso scans it from the start, so a country with
 * several codes yields its lowest one.
 */
package app.device.info;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * {@link MccMapper} , as the name suggests, helps you get MCCs for countries.
 */
public class MccMapper {

    /**
     * 240 is only a starting capacity, and the list grows to hold the 241 entries added below. The
     * field is package-visible and mutable, so any entry added later is also seen by getMccForIso.
     */
    static ArrayList<MccEntry> MCC_TABLE = new ArrayList<MccEntry>(240);

    static {
        // Entries are written in ascending MCC order. The third argument is the MNC length, 2 for
        // most entries.
        MCC_TABLE.add(new MccEntry(202, "gr", 2));
        MCC_TABLE.add(new MccEntry(204, "nl", 2));
        MCC_TABLE.add(new MccEntry(206, "be", 2));
        MCC_TABLE.add(new MccEntry(208, "fr", 2));
        MCC_TABLE.add(new MccEntry(212, "mc", 2));
        MCC_TABLE.add(new MccEntry(213, "ad", 2));
        MCC_TABLE.add(new MccEntry(214, "es", 2));
        MCC_TABLE.add(new MccEntry(216, "hu", 2));
        MCC_TABLE.add(new MccEntry(218, "ba", 2));
        MCC_TABLE.add(new MccEntry(219, "hr", 2));
        MCC_TABLE.add(new MccEntry(220, "rs", 2));
        MCC_TABLE.add(new MccEntry(221, "xk", 2));
        MCC_TABLE.add(new MccEntry(222, "it", 2));
        MCC_TABLE.add(new MccEntry(225, "va", 2));
        MCC_TABLE.add(new MccEntry(226, "ro", 2));
        MCC_TABLE.add(new MccEntry(228, "ch", 2));
        MCC_TABLE.add(new MccEntry(230, "cz", 2));
        MCC_TABLE.add(new MccEntry(231, "sk", 2));
        MCC_TABLE.add(new MccEntry(232, "at", 2));
        // Both 234 and 235 map to gb. After sorting, 234 comes first, so getMccForIso("gb")
        // returns "234" and never "235".
        MCC_TABLE.add(new MccEntry(234, "gb", 2));
        MCC_TABLE.add(new MccEntry(235, "gb", 2));
        MCC_TABLE.add(new MccEntry(238, "dk", 2));
        MCC_TABLE.add(new MccEntry(240, "se", 2));
        MCC_TABLE.add(new MccEntry(242, "no", 2));
        MCC_TABLE.add(new MccEntry(244, "fi", 2));
        MCC_TABLE.add(new MccEntry(246, "lt", 2));
        MCC_TABLE.add(new MccEntry(247, "lv", 2));
        MCC_TABLE.add(new MccEntry(248, "ee", 2));
        MCC_TABLE.add(new MccEntry(250, "ru", 2));
        MCC_TABLE.add(new MccEntry(255, "ua", 2));
        MCC_TABLE.add(new MccEntry(257, "by", 2));
        MCC_TABLE.add(new MccEntry(259, "md", 2));
        MCC_TABLE.add(new MccEntry(260, "pl", 2));
        MCC_TABLE.add(new MccEntry(262, "de", 2));
        MCC_TABLE.add(new MccEntry(266, "gi", 2));
        MCC_TABLE.add(new MccEntry(268, "pt", 2));
        MCC_TABLE.add(new MccEntry(270, "lu", 2));
        MCC_TABLE.add(new MccEntry(272, "ie", 2));
        MCC_TABLE.add(new MccEntry(274, "is", 2));
        MCC_TABLE.add(new MccEntry(276, "al", 2));
        MCC_TABLE.add(new MccEntry(278, "mt", 2));
        MCC_TABLE.add(new MccEntry(280, "cy", 2));
        // ge appears again at 289. Because 282 sorts first, a lookup of "ge" returns "282".
        MCC_TABLE.add(new MccEntry(282, "ge", 2));
        MCC_TABLE.add(new MccEntry(283, "am", 2));
        MCC_TABLE.add(new MccEntry(284, "bg", 2));
        MCC_TABLE.add(new MccEntry(286, "tr", 2));
        MCC_TABLE.add(new MccEntry(288, "fo", 2));
        MCC_TABLE.add(new MccEntry(289, "ge", 2));
        MCC_TABLE.add(new MccEntry(290, "gl", 2));
        MCC_TABLE.add(new MccEntry(292, "sm", 2));
        MCC_TABLE.add(new MccEntry(293, "si", 2));
        MCC_TABLE.add(new MccEntry(294, "mk", 2));
        MCC_TABLE.add(new MccEntry(295, "li", 2));
        MCC_TABLE.add(new MccEntry(297, "me", 2));
        // ca is stored with an MNC length of 3, as are the us entries and several others in this
        // block.
        MCC_TABLE.add(new MccEntry(302, "ca", 3));
        MCC_TABLE.add(new MccEntry(308, "pm", 2));
        // The seven codes 310 through 316 all map to us, and a lookup of "us" returns "310".
        MCC_TABLE.add(new MccEntry(310, "us", 3));
        MCC_TABLE.add(new MccEntry(311, "us", 3));
        MCC_TABLE.add(new MccEntry(312, "us", 3));
        MCC_TABLE.add(new MccEntry(313, "us", 3));
        MCC_TABLE.add(new MccEntry(314, "us", 3));
        MCC_TABLE.add(new MccEntry(315, "us", 3));
        MCC_TABLE.add(new MccEntry(316, "us", 3));
        // pr and vi keep MNC length 2, even though ca, us and mx around them use 3.
        MCC_TABLE.add(new MccEntry(330, "pr", 2));
        MCC_TABLE.add(new MccEntry(332, "vi", 2));
        MCC_TABLE.add(new MccEntry(334, "mx", 3));
        MCC_TABLE.add(new MccEntry(338, "jm", 3));
        MCC_TABLE.add(new MccEntry(340, "gp", 2));
        MCC_TABLE.add(new MccEntry(342, "bb", 3));
        MCC_TABLE.add(new MccEntry(344, "ag", 3));
        MCC_TABLE.add(new MccEntry(346, "ky", 3));
        MCC_TABLE.add(new MccEntry(348, "vg", 3));
        MCC_TABLE.add(new MccEntry(350, "bm", 2));
        MCC_TABLE.add(new MccEntry(352, "gd", 2));
        MCC_TABLE.add(new MccEntry(354, "ms", 2));
        MCC_TABLE.add(new MccEntry(356, "kn", 2));
        MCC_TABLE.add(new MccEntry(358, "lc", 2));
        MCC_TABLE.add(new MccEntry(360, "vc", 2));
        MCC_TABLE.add(new MccEntry(362, "cw", 2));
        MCC_TABLE.add(new MccEntry(363, "aw", 2));
        MCC_TABLE.add(new MccEntry(364, "bs", 2));
        // ai is stored with MNC length 3 among neighbours that mostly have 2.
        MCC_TABLE.add(new MccEntry(365, "ai", 3));
        MCC_TABLE.add(new MccEntry(366, "dm", 2));
        MCC_TABLE.add(new MccEntry(368, "cu", 2));
        MCC_TABLE.add(new MccEntry(370, "do", 2));
        MCC_TABLE.add(new MccEntry(372, "ht", 2));
        MCC_TABLE.add(new MccEntry(374, "tt", 2));
        MCC_TABLE.add(new MccEntry(376, "tc", 2));
        MCC_TABLE.add(new MccEntry(400, "az", 2));
        MCC_TABLE.add(new MccEntry(401, "kz", 2));
        MCC_TABLE.add(new MccEntry(402, "bt", 2));
        // in appears at 404, 405 and 406, so a lookup of "in" returns "404".
        MCC_TABLE.add(new MccEntry(404, "in", 2));
        MCC_TABLE.add(new MccEntry(405, "in", 2));
        MCC_TABLE.add(new MccEntry(406, "in", 2));
        MCC_TABLE.add(new MccEntry(410, "pk", 2));
        MCC_TABLE.add(new MccEntry(412, "af", 2));
        MCC_TABLE.add(new MccEntry(413, "lk", 2));
        MCC_TABLE.add(new MccEntry(414, "mm", 2));
        MCC_TABLE.add(new MccEntry(415, "lb", 2));
        MCC_TABLE.add(new MccEntry(416, "jo", 2));
        MCC_TABLE.add(new MccEntry(417, "sy", 2));
        MCC_TABLE.add(new MccEntry(418, "iq", 2));
        MCC_TABLE.add(new MccEntry(419, "kw", 2));
        MCC_TABLE.add(new MccEntry(420, "sa", 2));
        MCC_TABLE.add(new MccEntry(421, "ye", 2));
        MCC_TABLE.add(new MccEntry(422, "om", 2));
        MCC_TABLE.add(new MccEntry(423, "ps", 2));
        // ae also appears at 430 and 431. Since 424 sorts first, a lookup of "ae" returns "424".
        MCC_TABLE.add(new MccEntry(424, "ae", 2));
        MCC_TABLE.add(new MccEntry(425, "il", 2));
        MCC_TABLE.add(new MccEntry(426, "bh", 2));
        MCC_TABLE.add(new MccEntry(427, "qa", 2));
        MCC_TABLE.add(new MccEntry(428, "mn", 2));
        MCC_TABLE.add(new MccEntry(429, "np", 2));
        MCC_TABLE.add(new MccEntry(430, "ae", 2));
        MCC_TABLE.add(new MccEntry(431, "ae", 2));
        MCC_TABLE.add(new MccEntry(432, "ir", 2));
        MCC_TABLE.add(new MccEntry(434, "uz", 2));
        MCC_TABLE.add(new MccEntry(436, "tj", 2));
        MCC_TABLE.add(new MccEntry(437, "kg", 2));
        MCC_TABLE.add(new MccEntry(438, "tm", 2));
        // jp has both 440 and 441, so a lookup of "jp" returns "440".
        MCC_TABLE.add(new MccEntry(440, "jp", 2));
        MCC_TABLE.add(new MccEntry(441, "jp", 2));
        MCC_TABLE.add(new MccEntry(450, "kr", 2));
        MCC_TABLE.add(new MccEntry(452, "vn", 2));
        MCC_TABLE.add(new MccEntry(454, "hk", 2));
        MCC_TABLE.add(new MccEntry(455, "mo", 2));
        MCC_TABLE.add(new MccEntry(456, "kh", 2));
        MCC_TABLE.add(new MccEntry(457, "la", 2));
        // cn has both 460 and 461, so a lookup of "cn" returns "460".
        MCC_TABLE.add(new MccEntry(460, "cn", 2));
        MCC_TABLE.add(new MccEntry(461, "cn", 2));
        MCC_TABLE.add(new MccEntry(466, "tw", 2));
        MCC_TABLE.add(new MccEntry(467, "kp", 2));
        MCC_TABLE.add(new MccEntry(470, "bd", 2));
        MCC_TABLE.add(new MccEntry(472, "mv", 2));
        MCC_TABLE.add(new MccEntry(502, "my", 2));
        MCC_TABLE.add(new MccEntry(505, "au", 2));
        MCC_TABLE.add(new MccEntry(510, "id", 2));
        MCC_TABLE.add(new MccEntry(514, "tl", 2));
        MCC_TABLE.add(new MccEntry(515, "ph", 2));
        MCC_TABLE.add(new MccEntry(520, "th", 2));
        MCC_TABLE.add(new MccEntry(525, "sg", 2));
        MCC_TABLE.add(new MccEntry(528, "bn", 2));
        MCC_TABLE.add(new MccEntry(530, "nz", 2));
        MCC_TABLE.add(new MccEntry(534, "mp", 2));
        MCC_TABLE.add(new MccEntry(535, "gu", 2));
        MCC_TABLE.add(new MccEntry(536, "nr", 2));
        MCC_TABLE.add(new MccEntry(537, "pg", 2));
        MCC_TABLE.add(new MccEntry(539, "to", 2));
        MCC_TABLE.add(new MccEntry(540, "sb", 2));
        MCC_TABLE.add(new MccEntry(541, "vu", 2));
        MCC_TABLE.add(new MccEntry(542, "fj", 2));
        MCC_TABLE.add(new MccEntry(543, "wf", 2));
        MCC_TABLE.add(new MccEntry(544, "as", 2));
        MCC_TABLE.add(new MccEntry(545, "ki", 2));
        MCC_TABLE.add(new MccEntry(546, "nc", 2));
        MCC_TABLE.add(new MccEntry(547, "pf", 2));
        MCC_TABLE.add(new MccEntry(548, "ck", 2));
        MCC_TABLE.add(new MccEntry(549, "ws", 2));
        MCC_TABLE.add(new MccEntry(550, "fm", 2));
        MCC_TABLE.add(new MccEntry(551, "mh", 2));
        MCC_TABLE.add(new MccEntry(552, "pw", 2));
        MCC_TABLE.add(new MccEntry(553, "tv", 2));
        MCC_TABLE.add(new MccEntry(554, "tk", 2));
        MCC_TABLE.add(new MccEntry(555, "nu", 2));
        MCC_TABLE.add(new MccEntry(602, "eg", 2));
        MCC_TABLE.add(new MccEntry(603, "dz", 2));
        MCC_TABLE.add(new MccEntry(604, "ma", 2));
        MCC_TABLE.add(new MccEntry(605, "tn", 2));
        MCC_TABLE.add(new MccEntry(606, "ly", 2));
        MCC_TABLE.add(new MccEntry(607, "gm", 2));
        MCC_TABLE.add(new MccEntry(608, "sn", 2));
        MCC_TABLE.add(new MccEntry(609, "mr", 2));
        MCC_TABLE.add(new MccEntry(610, "ml", 2));
        MCC_TABLE.add(new MccEntry(611, "gn", 2));
        MCC_TABLE.add(new MccEntry(612, "ci", 2));
        MCC_TABLE.add(new MccEntry(613, "bf", 2));
        MCC_TABLE.add(new MccEntry(614, "ne", 2));
        MCC_TABLE.add(new MccEntry(615, "tg", 2));
        MCC_TABLE.add(new MccEntry(616, "bj", 2));
        MCC_TABLE.add(new MccEntry(617, "mu", 2));
        MCC_TABLE.add(new MccEntry(618, "lr", 2));
        MCC_TABLE.add(new MccEntry(619, "sl", 2));
        MCC_TABLE.add(new MccEntry(620, "gh", 2));
        MCC_TABLE.add(new MccEntry(621, "ng", 2));
        MCC_TABLE.add(new MccEntry(622, "td", 2));
        MCC_TABLE.add(new MccEntry(623, "cf", 2));
        MCC_TABLE.add(new MccEntry(624, "cm", 2));
        MCC_TABLE.add(new MccEntry(625, "cv", 2));
        MCC_TABLE.add(new MccEntry(626, "st", 2));
        MCC_TABLE.add(new MccEntry(627, "gq", 2));
        MCC_TABLE.add(new MccEntry(628, "ga", 2));
        MCC_TABLE.add(new MccEntry(629, "cg", 2));
        MCC_TABLE.add(new MccEntry(630, "cd", 2));
        MCC_TABLE.add(new MccEntry(631, "ao", 2));
        MCC_TABLE.add(new MccEntry(632, "gw", 2));
        MCC_TABLE.add(new MccEntry(633, "sc", 2));
        MCC_TABLE.add(new MccEntry(634, "sd", 2));
        MCC_TABLE.add(new MccEntry(635, "rw", 2));
        MCC_TABLE.add(new MccEntry(636, "et", 2));
        MCC_TABLE.add(new MccEntry(637, "so", 2));
        MCC_TABLE.add(new MccEntry(638, "dj", 2));
        MCC_TABLE.add(new MccEntry(639, "ke", 2));
        MCC_TABLE.add(new MccEntry(640, "tz", 2));
        MCC_TABLE.add(new MccEntry(641, "ug", 2));
        MCC_TABLE.add(new MccEntry(642, "bi", 2));
        MCC_TABLE.add(new MccEntry(643, "mz", 2));
        MCC_TABLE.add(new MccEntry(645, "zm", 2));
        MCC_TABLE.add(new MccEntry(646, "mg", 2));
        MCC_TABLE.add(new MccEntry(647, "re", 2));
        MCC_TABLE.add(new MccEntry(648, "zw", 2));
        MCC_TABLE.add(new MccEntry(649, "na", 2));
        MCC_TABLE.add(new MccEntry(650, "mw", 2));
        MCC_TABLE.add(new MccEntry(651, "ls", 2));
        MCC_TABLE.add(new MccEntry(652, "bw", 2));
        MCC_TABLE.add(new MccEntry(653, "sz", 2));
        MCC_TABLE.add(new MccEntry(654, "km", 2));
        MCC_TABLE.add(new MccEntry(655, "za", 2));
        MCC_TABLE.add(new MccEntry(657, "er", 2));
        MCC_TABLE.add(new MccEntry(658, "sh", 2));
        MCC_TABLE.add(new MccEntry(659, "ss", 2));
        MCC_TABLE.add(new MccEntry(702, "bz", 2));
        MCC_TABLE.add(new MccEntry(704, "gt", 2));
        MCC_TABLE.add(new MccEntry(706, "sv", 2));
        // hn is the only Central American entry here with MNC length 3.
        MCC_TABLE.add(new MccEntry(708, "hn", 3));
        MCC_TABLE.add(new MccEntry(710, "ni", 2));
        MCC_TABLE.add(new MccEntry(712, "cr", 2));
        MCC_TABLE.add(new MccEntry(714, "pa", 2));
        MCC_TABLE.add(new MccEntry(716, "pe", 2));
        // ar here and co below both use MNC length 3.
        MCC_TABLE.add(new MccEntry(722, "ar", 3));
        MCC_TABLE.add(new MccEntry(724, "br", 2));
        MCC_TABLE.add(new MccEntry(730, "cl", 2));
        MCC_TABLE.add(new MccEntry(732, "co", 3));
        MCC_TABLE.add(new MccEntry(734, "ve", 2));
        MCC_TABLE.add(new MccEntry(736, "bo", 2));
        MCC_TABLE.add(new MccEntry(738, "gy", 2));
        MCC_TABLE.add(new MccEntry(740, "ec", 2));
        MCC_TABLE.add(new MccEntry(742, "gf", 2));
        MCC_TABLE.add(new MccEntry(744, "py", 2));
        MCC_TABLE.add(new MccEntry(746, "sr", 2));
        MCC_TABLE.add(new MccEntry(748, "uy", 2));
        MCC_TABLE.add(new MccEntry(750, "fk", 2));
        // Sorts ascending by MCC through MccEntry.compareTo. No two entries share an MCC, so the
        // order is fully determined. This ordering is what makes the first match in getMccForIso
        // the lowest code for a country.
        Collections.sort(MCC_TABLE);
    }

    /**
     * Entries are ordered by mcc alone; iso and mncLength play no part in the comparison.
     */
    public static class MccEntry implements Comparable<MccEntry> {
        final int mcc;
        public final String iso;
        /**
         * Stored from the constructor's mnc argument; every table entry uses 2 or 3.
         */
        final int mncLength;

        MccEntry(int mcc, String iso, int mnc) {
            // Rejects a null iso, so every entry in the table carries a country code.
            if (iso == null) {
                throw new NullPointerException();
            }
            this.mcc = mcc;
            this.iso = iso;
            this.mncLength = mnc;
        }

        public int compareTo(MccEntry o) {
            // Subtraction gives the sign of the difference, for example 234 against 235 gives -1.
            // With three-digit codes it cannot overflow.
            return mcc - o.mcc;
        }
    }


    /**
     * The match is exact and case-sensitive. The table is lowercase, so "GB" returns "" while "gb"
     * returns "234". Null or empty input returns "" before the scan starts.
     */
    public static String getMccForIso(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        for (MccEntry entry : MCC_TABLE) {
            if (code.equals(entry.iso)) {
                // Logs each successful lookup at debug level.
                android.util.Log.d("TPMS", "iso2mcc iso = " + code + ", mcc = " + entry.mcc);
                return String.valueOf(entry.mcc);
            }
        }
        // An unknown code returns the same "" as empty input, so callers cannot tell the two cases
        // apart.
        return "";
    }

}
