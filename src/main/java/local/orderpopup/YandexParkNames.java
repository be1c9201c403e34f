/*
 * Decides from a profile screen's text lines whether the named park is one of the accepted names.
 */
package local.orderpopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class YandexParkNames {
    /**
     * Null becomes empty; non-breaking and narrow spaces become spaces, case is lowered, ё becomes
     * е, and whitespace runs collapse to one space.
     */
    static String normalize(String value) {
        return value == null ? "" : value.replace('\u00a0', ' ').replace('\u202f', ' ').toLowerCase(Locale.ROOT).replace('ё', 'е').trim().replaceAll("\\s+", " ");
    }
    public static boolean accepted(String value) {
        String n = normalize(value);
        return Arrays.asList("прайд", "прайд парк", "парк прайд", "platina", "платина", "platina park", "park platina", "платина парк", "парк платина").contains(n);
    }
    public static int profilePark(List<String> raw) {
        List<String> lines = new ArrayList<>();
        for (String item : raw) {
            if (item == null) continue;
            for (String line : item.split("[\\r\\n]+")) {
                String n = normalize(line);
                if (!n.isEmpty()) lines.add(n);
            }
        }
        // Returns -1 unless the lines include "тип сотрудничества" and either "профиль" or "мои
        // сервисы".
        if (!lines.contains("тип сотрудничества") || (!lines.contains("профиль") && !lines.contains("мои сервисы"))) return -1;
        Set<String> values = new HashSet<>();
        for (int i = 0; i + 1 < lines.size(); i++) if (lines.get(i).equals("парк")) values.add(lines.get(i + 1));
        // Returns 0 when no line follows a "парк" line, when such lines name different parks, or
        // for a loading or placeholder value. Otherwise it returns 1 for an accepted name and 2
        // for any other; for example, "Парк" then "Прайд  Парк" gives "прайд парк" and 1.
        if (values.size() != 1) return 0;
        String value = values.iterator().next();
        if (Arrays.asList("загрузка", "загрузка…", "выбрать", "не выбран", "—", "-").contains(value)) return 0;
        return accepted(value) ? 1 : 2;
    }
}
