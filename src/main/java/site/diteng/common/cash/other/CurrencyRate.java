package site.diteng.common.cash.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.OptionField;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The currencies of a corp (table currencyh: Code_, Name_, Point_ decimals, Default_, Disable_),
 * read once a corp and kept until changed (del).
 */
@Component
public class CurrencyRate {
    private static final String LocalCurrency = "CNY";
    private static final Map<String, Map<String, Currency>> corps = new ConcurrentHashMap<>();

    private record Currency(String code, String name, int point, boolean isDefault) {
    }

    /** The local currency when a corp has set none. */
    public String DefaultCurrency() {
        return LocalCurrency;
    }

    /** The corp's default currency. */
    public String getDefaultCurrency(IHandle handle) {
        for (Currency item : load(handle).values()) {
            if (item.isDefault())
                return item.code();
        }
        return DefaultCurrency();
    }

    /** The amount rounded to the decimals of the currency (2 when unknown). */
    public double formatAmount(IHandle handle, String currency, double amount) {
        Currency item = load(handle).get(Utils.isEmpty(currency) ? getDefaultCurrency(handle) : currency);
        int point = item == null ? 2 : item.point();
        return Utils.roundTo(amount, -point);
    }

    /** Fills the map with the currencies (code to name); gives the default currency. */
    public String loadToMap(IHandle handle, Map<String, String> items) {
        for (Currency item : load(handle).values())
            items.put(item.code(), item.name());
        if (items.isEmpty())
            items.put(DefaultCurrency(), DefaultCurrency());
        return getDefaultCurrency(handle);
    }

    /** Fills the option field with the currencies; gives the default currency. */
    public String loadTo(IHandle handle, OptionField field) {
        Map<String, String> items = new LinkedHashMap<>();
        String result = loadToMap(handle, items);
        items.forEach(field::put);
        return result;
    }

    /** Forgets the corp's currencies after they changed. */
    public static void del(IHandle handle) {
        corps.remove(handle.getCorpNo());
    }

    private Map<String, Currency> load(IHandle handle) {
        return corps.computeIfAbsent(handle.getCorpNo(), corpNo -> {
            Map<String, Currency> items = new LinkedHashMap<>();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,Name_,Point_,Default_,Disable_ from %s", "currencyh");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", corpNo);
            where.build();
            query.add("order by Code_");
            query.openReadonly();
            while (query.fetch()) {
                if (query.getBoolean("Disable_"))
                    continue;
                items.put(query.getString("Code_"), new Currency(query.getString("Code_"), query.getString("Name_"),
                        query.getInt("Point_"), query.getBoolean("Default_")));
            }
            return items;
        });
    }
}
