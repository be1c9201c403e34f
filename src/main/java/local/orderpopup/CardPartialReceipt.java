/*
 * Connects screen recognition to the order selection state that OrderPickerRepair keeps privately,
 * and extracts evidence from order cards. state runs OrderPickerRepair.prepare for the context and
 * then reads its static state field, both by reflection, so partial, rejection and handled each
 * trigger that preparation first. Each of those three turns a failure into a fallback: a call to
 * OrderPickerRepair.screen with null, a fixed reason string, or false. departed classifies screen
 * lines as coming after an order, and evidence builds a JSON object of addresses, category and
 * pricing facts from boxes and lines.
 */
package local.orderpopup;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class CardPartialReceipt {
	private static OrderSelectionState state(Context context) throws Exception {
		Method prepare = OrderPickerRepair.class.getDeclaredMethod("prepare", Context.class);
		prepare.setAccessible(true);
		prepare.invoke(null, context);
		Field field = OrderPickerRepair.class.getDeclaredField("state");
		field.setAccessible(true);
		return (OrderSelectionState) field.get(null);
	}

	/**
	 * Stores the partial screen with the current wall-clock time, then invokes the private changed
	 * method; if any step throws, including changed, the warning is logged and
	 * OrderPickerRepair.screen is called with null.
	 */
	public static void partial(Context context, JSONObject screen) {
		try {
			state(context).screenPartial(screen, System.currentTimeMillis());
			Method changed = OrderPickerRepair.class.getDeclaredMethod("changed");
			changed.setAccessible(true);
			changed.invoke(null);
		} catch (Exception error) {
			Log.w("PrideCardPartial", "preserve receipt failed", error);
			OrderPickerRepair.screen(context, null);
		}
	}

	/**
	 * The state receives both the event time and the current time and decides the reason;
	 * receipt_state_unavailable is returned when the state cannot be obtained or the call throws.
	 */
	public static String rejection(Context context, String source, long eventTime) {
		try {
			return state(context).screenDeliveryRejection(source, eventTime, System.currentTimeMillis());
		} catch (Exception error) {
			return "receipt_state_unavailable";
		}
	}

	/**
	 * True only if the latest entry, fetched with the true flag and the current time, exists and
	 * has screen_card set; optBoolean yields false when the key is absent.
	 */
	public static boolean handled(Context context) {
		try {
			JSONObject latest = state(context).get(true, System.currentTimeMillis());
			return latest != null && latest.optBoolean("screen_card");
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * A phase accepted by currentPhase decides first; otherwise a line counts only if, after
	 * lowercasing, folding ё to е and collapsing spaces, it equals one of the listed completion,
	 * earnings, offline or waiting phrases in full, so a phrase inside longer text does not match.
	 */
	public static boolean departed(List<String> lines) {
		if (OrderSelectionState.currentPhase(ScreenRouteRepair.phase(lines)))
			return true;
		for (String value : lines) {
			String line = value.toLowerCase(Locale.ROOT).replace('ё', 'е').trim()
					.replaceAll("\\s+", " ");
			if (Arrays.asList("завершен", "заказ завершен", "ваш доход", "начисления по заказу",
					"вы не на линии", "вы офлайн", "выйти на линию", "ищем заказы",
					"ожидание заказов").contains(line))
				return true;
		}
		return false;
	}

	private static int num(Object value, String name) throws Exception {
		return value.getClass().getField(name).getInt(value);
	}

	private static String text(Object value) throws Exception {
		return String.valueOf(value.getClass().getField("a").get(value)).trim();
	}

	public static JSONObject evidence(ArrayList<?> boxes, List<String> lines)
			throws Exception {
		JSONObject result = new JSONObject()
				.put("incoming_frame", "incoming".equals(ScreenRouteRepair.phase(lines)));
		// purpose ends as the largest e among the pickup distance labels or lines like "3,2 км · 7
		// мин"; while it stays -1, no address extraction happens.
		int purpose = -1;
		for (Object box : boxes) {
			String value = text(box).toLowerCase(Locale.ROOT);
			if (value.equals("средняя подача") || value.equals("дальняя подача")
					|| value.equals("ближняя подача")
					|| value.matches(".*\\d[.,]?\\d*\\s*км\\s*[·•]\\s*\\d+\\s*мин.*"))
				purpose = Math.max(purpose, num(box, "e"));
		}
		if (purpose >= 0) {
			// beside is private in CardAddressSafety and is reached by reflection. For A and then
			// B, the marker with the largest c at or after purpose is used, so with purpose 400, A
			// marks at c=380 and c=420 give the one at 420; an empty address leaves the key out.
			Method method = CardAddressSafety.class.getDeclaredMethod("beside", Object.class, ArrayList.class);
			method.setAccessible(true);
			for (String[] item : new String[][] { { "А", "A", "address_from" }, { "Б", "B", "address_to" } }) {
				Object marker = null;
				for (Object box : boxes)
					if ((text(box).equals(item[0]) || text(box).equals(item[1]))
							&& num(box, "c") >= purpose && (marker == null
									|| num(box, "c") > num(marker, "c")))
						marker = box;
				if (marker != null) {
					String address = (String) method.invoke(null, marker, boxes);
					if (!address.isEmpty())
						result.put(item[2], address);
				}
			}
		}
		// Every line is checked against every category, so a later matching line overwrites an
		// earlier one. Example: "комфорт+ · 4 мин" matches only Комфорт+ because it does not start
		// with "комфорт ·", and since names are folded the same way, a line "везет" stores Везёт.
		for (String value : lines) {
			String line = value.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
			for (String category : new String[] { "Эконом", "Комфорт", "Комфорт+", "Детский",
					"Бизнес", "Вместе", "Везёт", "Везёт Экспресс" })
				if (line.equals(category.toLowerCase(Locale.ROOT).replace('ё', 'е'))
						|| line.startsWith(category.toLowerCase(Locale.ROOT).replace('ё', 'е') + " ·"))
					result.put("category", category);
		}
		// CardParser.parse runs on all lines, but each of its fields b, c and d is copied only
		// when the lines show the matching cue, and null values are skipped.
		Class<?> pricingType = cards.CardParser.class;
		Object pricing = pricingType.getMethod("parse", List.class).invoke(null, lines);
		JSONObject pricingFacts = new JSONObject();
		boolean coefficient = false;
		for (String line : lines)
			coefficient |= line.contains("×") || line.matches(".*[xх]\\s*\\d+([.,]\\d+)?.*");
		if (coefficient) {
			Object value = pricing.getClass().getField("b").get(pricing);
			if (value != null) pricingFacts.put("coefficient", value);
		}
		boolean pickup = false, surge = false;
		for (String value : lines) {
			String line = value.toLowerCase(Locale.ROOT).replace('ё', 'е');
			// A pickup cue is a line containing подач and any digit; a surge cue is a line
			// containing ₽ and a plus sign before a digit, as in "+120 ₽".
			pickup |= line.contains("подач") && line.matches(".*\\d.*");
			surge |= line.contains("₽") && line.matches(".*[+]\\s*\\d.*");
		}
		if (pickup) {
			Object value = pricing.getClass().getField("c").get(pricing);
			if (value != null) pricingFacts.put("pickup", value);
		}
		if (surge) {
			Object value = pricing.getClass().getField("d").get(pricing);
			if (value != null) pricingFacts.put("surge", value);
		}
		// pricing_facts is added only when at least one fact was found.
		if (pricingFacts.length() > 0) result.put("pricing_facts", pricingFacts);
		return result;
	}
}
