package app.orders;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** What starts an address on a card, and the city names that only complete the address before them. */
public final class AddressRules {
    /** City names that close an address ("Садовая улица, 1" then "Пермь"). */
    public static final List<String> mergeableParts = Arrays.asList("Россия", "Москва", "Санкт-Петербург",
            "Новосибирск", "Екатеринбург", "Казань", "Нижний Новгород", "Челябинск", "Красноярск", "Самара",
            "Уфа", "Ростов-на-Дону", "Омск", "Краснодар", "Воронеж", "Пермь", "Волгоград");
    private static final Pattern LOCALITY = Pattern.compile(
            "^(?:г\\.|город|городской округ|пос\\.|посёлок|поселок|село|деревня|д\\.|пгт|аэропорт|вокзал)(?:\\s|$)");

    private AddressRules() {
    }

    /** A street type, a locality prefix, or a name followed by a house number. */
    public static boolean startsAddress(String text) {
        String value = text.trim();
        if (value.isEmpty()) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        return AddressMatcher.streetTypePattern.containsMatchIn(lower) || LOCALITY.matcher(lower).find()
                || Pattern.compile("^\\D+,\\s*\\d").matcher(value).find();
    }
}
