/*
 * Makes later parsing see a plain "Принять" row. If no row equals it but one reads like "Принять
 * заказ + 150 ₽" or "+150 ₽ принять", a copy with "Принять" appended is returned. Otherwise the
 * same list, including null, comes back.
 */
package local.orderpopup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class IncomingOfferRepair{
 private static final Pattern ACCEPT=Pattern.compile("^(?:\\+\\s*\\d[\\d ]*(?:[.,]\\d+)?\\s*(?:₽|руб\\.?)?\\s*принять|принять\\s*\\+\\s*\\d[\\d ]*(?:[.,]\\d+)?\\s*(?:₽|руб\\.?)?)$",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
 public static List normalize(List v){if(v==null)return v;boolean offer=false;for(Object o:v){if(!(o instanceof CharSequence))continue;String s=o.toString().replace('\u00A0',' ').replace('\u202F',' ').trim().replaceAll("\\s+"," ");if("принять".equalsIgnoreCase(s))return v;
  if(s.matches("(?iu)^принять (?:следующий )?заказ(?:\\s*\\+\\s*\\d[\\d ]*(?:[.,]\\d+)?\\s*(?:₽|руб\\.?)?)?$"))offer=true;if(ACCEPT.matcher(s).matches())offer=true;}if(!offer)return v;ArrayList r=new ArrayList<>(v);r.add("Принять");return r;}}
