/*
 * Reads the text rows of an incoming order card to recover a tariff name and a pickup and drop-off
 * address pair. Rows are split into trimmed lines, and norm lowercases them, maps ё to е and
 * collapses ordinary and non-breaking spaces before any match. parse replaces the tariff of the
 * base PricingFacts only when exactly one distinct tariff appears. addresses returns exactly two
 * cleaned addresses or an empty list.
 */
package local.orderpopup;

import app.orders.PricingFacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class IncomingCardTextRepair {
  private static String norm(String value){
    return value.trim().toLowerCase(Locale.ROOT)
      .replace('ё','е')
      .replace('\u00A0',' ')
      .replace('\u202F',' ')
      .replaceAll("\\s+"," ");
  }

  /**
   * A null list gives an empty result, non-text entries are skipped, and one entry may hold
   * several lines.
   */
  private static List<String> lines(List<?> values){
    List<String> out=new ArrayList<>();
    if(values==null)return out;
    for(Object o:values){
      if(!(o instanceof CharSequence))continue;
      for(String part:o.toString().split("[\\r\\n]+")){
        if(!part.trim().isEmpty())out.add(part.trim());
      }
    }
    return out;
  }

  public static String tariffLabel(String raw){
    if(raw==null)return"";
    // Strips a leading "тариф"/"tariff" label and a trailing multiplier (×, Latin x or Cyrillic
    // х), so "Тариф: Комфорт × 1,5" becomes "комфорт" and maps to "Комфорт".
    String s=norm(raw)
      .replaceFirst("^(?:тариф|tariff)\\s*:?\\s*","")
      .replaceFirst("\\s*[·•]?\\s*[×xх]\\s*\\d+(?:[.,]\\d+)?\\s*$","")
      .trim();
    if(s.equals("business")||s.equals("бизнес"))return"Бизнес";
    if(s.equals("econom")||s.equals("economy")||s.equals("эконом"))return"Эконом";
    if(s.equals("comfort")||s.equals("комфорт"))return"Комфорт";
    if(s.equals("comfort+")||s.equals("comfort plus")||s.equals("comfort_plus")||s.equals("комфорт+"))return"Комфорт+";
    if(s.equals("kids")||s.equals("child_tariff")||s.equals("детский"))return"Детский";
    if(s.equals("вместе")||s.equals("попутчик")||s.equals("попутчики")||s.equals("combo")||s.equals("pool"))return"Вместе";
    if(s.equals("везет"))return"Везёт";
    if(s.equals("везет экспресс"))return"Везёт Экспресс";
    // Unknown text gives "", which callers read as no tariff.
    return"";
  }

  public static String explicitTariff(List<?> rows){
    Set<String> tariffs=new LinkedHashSet<>();
    for(String line:lines(rows)){
      String tariff=tariffLabel(line);
      if(!tariff.isEmpty())tariffs.add(tariff);
    }
    // Two different tariffs such as "Эконом" and "Комфорт" are ambiguous and give ""; a repeated
    // tariff counts once because of the set.
    return tariffs.size()==1? tariffs.iterator().next():"";
  }

  public static boolean hasTariff(List<?> rows){
    Iterator<String> iterator=lines(rows).iterator();
    while(iterator.hasNext()){
      if(!tariffLabel(iterator.next()).isEmpty())return true;
    }
    return false;
  }

  public static PricingFacts parse(List<?> rows,PricingFacts base){
    if(base==null)return null;
    String explicit=explicitTariff(rows);
    // Only the first field takes the new tariff; the other seven are copied from base.
    if(!explicit.isEmpty())return new PricingFacts(explicit,base.b,base.c,base.d,base.e,base.f,base.g,base.h);
    return base;
  }

  // 1 for the A stop marker, 2 for the B stop marker, 0 otherwise.
  private static int marker(String line){
    return line.equals("А")||line.equals("A")?1:(line.equals("Б")||line.equals("B")?2:0);
  }

  private static boolean pickup(String n){
    return n.equals("ближняя подача")||n.equals("средняя подача")||n.equals("дальняя подача");
  }

  private static boolean footer(String n){
    return n.equals("пассажир")||n.startsWith("оплата")||n.equals("принять");
  }

  private static String address(String raw){
    String n=norm(raw);
    // Markers and tariffs are checked on the raw line, the other row types on the normalized one.
    if(marker(raw)!=0||!tariffLabel(raw).isEmpty()||pickup(n)||footer(n))return"";
    if(n.equals("платная дорога")||n.equals("платная подача")||n.equals("пропустить")||n.startsWith("приоритет"))return"";
    // Rejects price, multiplier and distance or time lines such as "5 мин" or "3,2 км"; a line
    // with no Latin or Cyrillic letter is not an address either.
    if(n.contains("₽")||n.matches(".*\\b(?:руб|rub)\\b.*")||n.matches("^[×xх]\\s*\\d.*")
      ||n.matches("^\\d+(?:[.,]\\d+)?\\s*(?:км|мин|м)(?:\\s.*)?$"))return"";
    if(!n.matches(".*[a-zа-я].*"))return"";
    return ScreenAddressRepair.cleanAddress(raw);
  }

  public static ArrayList<String> addresses(List<?> rows){
    ArrayList<String> none=new ArrayList<>();
    List<String> src=lines(rows);
    int end=-1,accept=-1,a=-1,b=-1,start=-1;
    for(int i=0;i<src.size();i++){
      String raw=src.get(i),n=norm(raw);
      // Any in-trip button means the screen is not an incoming offer, so the whole scan gives up.
      if(Arrays.asList("начать поездку","завершить поездку","завершить заказ","я на месте","на месте","я здесь").contains(n))return none;
      // Scanning stops at the first accept row, so skip rows or markers after it are ignored.
      if(n.equals("принять")){end=i;break;}
      if(n.equals("пропустить"))accept=i;
      int m=marker(raw);
      if(m==1)a=i;
      else if(m==2)b=i;
    }
    // The skip row, both stop markers and the accept row must all have been seen.
    if(end<0||accept<0||a<0||b<0)return none;
    // Addresses follow the last tariff or pickup row after the skip button.
    for(int i=accept+1;i<end;i++){
      if(!tariffLabel(src.get(i)).isEmpty()||pickup(norm(src.get(i))))start=i;
    }
    if(start<0)return none;
    ArrayList<String> values=new ArrayList<>();
    for(int i=start+1;i<end;i++){
      String raw=src.get(i);
      // A passenger or payment row ends the address block.
      if(footer(norm(raw)))break;
      String value=address(raw);
      if(!value.isEmpty())values.add(value);
    }
    // Exactly two candidates are needed, for example three address-like lines give an empty list,
    // and cleaning must keep both.
    if(values.size()!=2)return none;
    ArrayList<String> stable=ScreenAddressRepair.clean(values);
    return stable.size()==2?stable:none;
  }
}
