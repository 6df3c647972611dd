/*
 * Maintains a company's profit statement rows, each with a row number, a display order It_, a
 * name, a formula, a display flag and a level. Default rows come from an XML file on the
 * classpath, which is parsed once into a static map keyed by row number. An unfiltered search that
 * finds no rows copies those defaults in, and importNewTwo replaces every row with them. append
 * and modify check formulas with isFormula before writing, and modify moves other rows so the
 * orders stay in sequence. importNew rebuilds the whole statement from level-0 account types of
 * type 5, adding subtotal rows and a final total.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.ProfitStatementEntity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrProfitStatementMaintain implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrProfitStatementMaintain.class);
    /**
     * Shared by every caller of getCashItems. Once this is set, even to an empty map after a
     * failed parse, the file is not read again.
     */
    private static Map<String, ProfitStatementEntity> cashItems;


    /**
     * Synchronized so that concurrent first calls build the map only once. A parse error is logged
     * and not thrown, so it shows up here only as an empty map, which makes this call and every
     * later one throw.
     */
    public static synchronized Map<String, ProfitStatementEntity> getCashItems() throws WorkingException {
        if (cashItems == null) {
            cashItems = new HashMap<>();
            InputStream filepath = SvrCashFlow.class.getResourceAsStream("/profitstatement.xml");
            SAXReader reader = new SAXReader();

            try {
                Document doc = reader.read(filepath);
                Element root = doc.getRootElement();
                loadAccItem(cashItems, root);
            } catch (DocumentException e) {
                log.error(e.getMessage(), e);
            }
        }
        if (cashItems.size() == 0) {
            throw new WorkingException(Lang.as("默认利润表配置文件没有读取成功！"));
        } else {
            return cashItems;
        }
    }

    /**
     * Walks the tree depth first and looks only at child elements named item. An element without a
     * rowno attribute, such as the root, adds only its children. Children are put before their
     * parent, and a repeated rowno overwrites the earlier entry. A missing or non-numeric it or
     * level throws NumberFormatException.
     */
    private static void loadAccItem(Map<String, ProfitStatementEntity> cashItems, Element root) {
        ProfitStatementEntity item = null;
        String rowno = root.attributeValue("rowno");
        if (rowno != null) {
            item = new ProfitStatementEntity();
            item.setRowNo_(Integer.parseInt(root.attributeValue("rowno")));
            item.setIt_(Integer.parseInt(root.attributeValue("it")));
            item.setName_(root.attributeValue("acc_name"));
            item.setFormula_(root.attributeValue("formula"));
            item.setDisplay_("true".equals(root.attributeValue("display")));
            item.setLevel_(Integer.parseInt(root.attributeValue("level")));
        }
        for (Iterator<?> j = root.elementIterator("item"); j.hasNext(); ) {
            Element e = (Element) j.next();
            loadAccItem(cashItems, e);
        }

        if (item != null) {
            cashItems.put(rowno, item);
        }
    }


    /**
     * checkInit stays true only when neither SearchText_ nor Display_ narrows the query. An empty
     * result then means the company has no rows yet rather than no matches.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        boolean checkInit = true;
        SqlWhere where = SqlWhere.create(ProfitStatementEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        if (handIn.hasValue("SearchText_")) {
            where.AND().like("RowNo_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("Name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            checkInit = false;
        }
        if (handIn.hasValue("Display_")) {
            where.eq("Display_", handIn.getBoolean("Display_"));
            checkInit = false;
        }
        SqlText build = where.build();
        // Rows come back in It_ order, not row-number order, because It_ is the order that modify
        // and append maintain.
        build.add("order by It_");
        EntityMany<ProfitStatementEntity> profitEntity = EntityMany.open(handle, ProfitStatementEntity.class, build);
        if (checkInit) {
            if (profitEntity.dataSet().eof()) {
                // Seeds the company from the XML defaults, after which the same query is run again
                // so the caller gets the new rows.
                initProfitList(handle);
                //重新取数据
                profitEntity = EntityMany.open(handle, ProfitStatementEntity.class, build);
            }
        }
        //最后返回结果
        return profitEntity.dataSet().setState(1);
    }

    /**
     * Iteration order of the HashMap is arbitrary. Display order still comes out right because
     * each row keeps its own It_. Remark_ is not copied.
     */
    private void initProfitList(IHandle handle) throws WorkingException {
        //没有数据就取默认配置
        EntityMany<ProfitStatementEntity> ds = EntityMany.open(handle, ProfitStatementEntity.class);
        Map<String, ProfitStatementEntity> cashItems = SvrProfitStatementMaintain.getCashItems();
        for (String code : cashItems.keySet()) {
            ProfitStatementEntity entity = cashItems.get(code);
            ProfitStatementEntity item = ds.newEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setRowNo_(entity.getRowNo_());
            item.setIt_(entity.getIt_());
            item.setName_(entity.getName_());
            item.setFormula_(entity.getFormula_());
            item.setDisplay_(entity.isDisplay_());
            item.setLevel_(entity.getLevel_());
            item.post();
        }
    }

    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        String name = handIn.getString("Name_");
        String formula = handIn.getString("Formula_");
        Boolean display = handIn.getBoolean("Display_");
        String remark = handIn.getString("Remark_");
        //计算新的行号,从100开始：
        int maxRowNo = 100;
        DataSet dataSet = EntityMany.open(handle, ProfitStatementEntity.class).dataSet().disableStorage();
        //不为空则取最大的行号
        if (!dataSet.eof()) {
            dataSet.setSort("RowNo_ DESC");
            dataSet.fields();
            maxRowNo = dataSet.getInt("RowNo_") + 1;
        }
        // The row being added may not reference itself, so its number is checked inside the
        // formula before anything is written.
        int rowNo = maxRowNo;
        //判断是否符合格式
        isFormula(formula, rowNo + "");
        EntityMany<ProfitStatementEntity> entityMany = EntityMany.open(handle, ProfitStatementEntity.class);
        // The new row goes last in display order. For example, orders 1 to 7 give 8, and an empty
        // table gives 0 + 1 = 1.
        int maxIt = entityMany.stream().mapToInt(ProfitStatementEntity::getIt_).max().orElse(0);
        int it = maxIt + 1;
        try (Transaction tx = new Transaction(handle)) {
            // The existence check and the insert run inside one transaction, so an existing row
            // number aborts with nothing written. Level_ is left unset.
            EntityOne.open(handle, ProfitStatementEntity.class, rowNo + "")
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("利润表：%s 已存在"), rowNo)))
                    .orElseInsert(item -> {
                        item.setCorpNo_(handle.getCorpNo());
                        item.setRowNo_(rowNo);
                        item.setName_(name);
                        item.setDisplay_(display);
                        item.setFormula_(formula);
                        item.setIt_(it);
                        item.setRemark_(remark);
                    });
            tx.commit();
        }
        return new DataSet().setState(1);

    }

    @DataValidate(value = "RowNo_", message = "列号不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String rowNo = headIn.getString("RowNo_");
        String name = headIn.getString("Name_");
        String formula = headIn.getString("Formula_");
        boolean Display = headIn.getBoolean("Display_");
        String remark = headIn.getString("Remark_");
        int it = headIn.getInt("It_");
        isFormula(formula, rowNo);
        EntityMany<ProfitStatementEntity> entityMany = EntityMany.open(handle, ProfitStatementEntity.class);
        int maxIt = entityMany.stream().mapToInt(ProfitStatementEntity::getIt_).max().orElse(1);
        if (it <= 0) {
            throw new WorkingException(String.format(Lang.as("序不能为负数 %s"), it));
        }
        if (it > maxIt) {
            throw new WorkingException(String.format(Lang.as("序不能为大于最大的序号 最大序号:%s"), maxIt));
        }
        EntityOne<ProfitStatementEntity> entity = EntityOne.open(handle, ProfitStatementEntity.class, rowNo);
        entity.isEmptyThrow(() -> new WorkingException(String.format(Lang.as("利润表：%s 不存在 无法进行修改"), rowNo)));
        // The rows between the old and new order shift by one to close the gap. For old 3 and new
        // 6, orders 4, 5 and 6 drop to 3, 4 and 5. For old 6 and new 3, orders 3, 4 and 5 rise to
        // 4, 5 and 6. When new equals old the range is empty and nothing moves.
        try (Transaction tx = new Transaction(handle)) {
            //调整序号：原序号与新序号之间的记录整体后移或前移一位
            EntityMany.open(handle, ProfitStatementEntity.class, where -> {
                where.eq("CorpNo_", handle.getCorpNo());
                where.gte("It_", headIn.getInt("It_") < entity.get().getIt_() ? headIn.getInt("It_") : entity.get().getIt_() + 1);
                where.lt("It_", headIn.getInt("It_") > entity.get().getIt_() ? headIn.getInt("It_") + 1 : entity.get().getIt_());
            }).updateAll(item -> item.setIt_(item.getIt_() + (item.getIt_() < entity.get().getIt_() ? 1 : -1)));
            // Checked again inside the transaction before the row's own fields and its new order
            // are written.
            entity.isEmptyThrow(() -> new WorkingException(String.format(Lang.as("利润表：%s 不存在 无法进行修改"), rowNo)))
                    .update(item -> {
                        item.setName_(name);
                        item.setDisplay_(Display);
                        item.setFormula_(formula);
                        item.setRemark_(remark);
                        item.setIt_(it);
                    });
            tx.commit();
        }
        return entity.dataSet().setState(1);
    }

    //判断公式格式是否正确
    public boolean isFormula(String text, String rowNo) throws WorkingException {
        String formula = "";
        // The separators are + - = * / and also |. Text between two separators is checked as one
        // token.
        String regex = "[+|\\-=*/]";
        if (text.contains("(#" + rowNo + ")") || text.contains("(" + rowNo + ")")) {
            throw new WorkingException(String.format(Lang.as("现金流量公式错误 行号不能是%s"), rowNo));
        }
        //循环遍历拆分，只要不是+-=*/四边符就累加字符串
        for (char c : text.toCharArray()) {
            String str = Character.toString(c);
            // Each finished token must be empty, ac(...) or row(#...). For example,
            // =ac(6001)+row(#101) passes, while =6001+ac(1) fails on the token 6001.
            if (str.matches(regex)) {
                if (formula.matches("ac\\(.*\\)") || formula.matches("row\\(#.*\\)") || formula == "") {
                    formula = "";
                } else {
                    throw new WorkingException(String.format(Lang.as("现金流量公式格式错误: %s"), formula));
                }
            } else {
                formula += str;
            }
        }
        // The last token has no separator after it, so it is checked here once the loop ends.
        if (formula.matches("ac\\(.*\\)") || formula.matches("row\\(#.*\\)") || formula == "") {
            return true;
        } else {
            throw new WorkingException(String.format(Lang.as("资产负债公式格式错误: %s"), formula));
        }
    }


    public DataSet importNew(IHandle handle, DataRow headIn) {
        EntityMany<Acctype2Entity> entityAcc = EntityMany.open(handle, Acctype2Entity.class,
                where -> where.eq("Level_", 0).eq("Type_", 5));
        // Accounts are sorted by code and grouped by attribute, with no attribute going to the
        // localized "other" group. The LinkedHashMap keeps groups in the order their first account
        // appears.
        Map<String, List<Acctype2Entity>> maps = entityAcc.stream().sorted(Comparator.comparing(o -> o.getCode_()))
                .collect(Collectors.groupingBy(k -> Utils.isEmpty(k.getAccAttribute_()) ? Lang.as("其他") : k.getAccAttribute_(),
                        LinkedHashMap::new, Collectors.toList()));
        // Numbering is sequential across all groups. A first group with two accounts takes rows
        // 100 to 103, where 100 is the header, 101 and 102 are the accounts and 103 is the
        // subtotal, and the next group's header is 104. It_ runs from 1 in the same steps.
        int rowNo = 100;
        int it = 1;
        List<ProfitStatementEntity> list = new ArrayList<>();
        StringBuilder rowNoBuilder = new StringBuilder();
        rowNoBuilder.append("=");
        for (Map.Entry<String, List<Acctype2Entity>> map : maps.entrySet()) {
            //先插入一行父级
            list.add(insertProfitStatement(handle, rowNo++, it++, map.getKey(), ""));
            StringBuilder builder = new StringBuilder();
            builder.append("=");
            List<Acctype2Entity> value = map.getValue();
            for (Acctype2Entity entity : value) {
                String formula = String.format("ac(%s)", entity.getCode_());
                builder.append(String.format("%s+", formula));
                list.add(insertProfitStatement(handle, rowNo++, it++, String.format("　　%s", entity.getName_()), formula));
            }
            //添加小计数
            ProfitStatementEntity statement = insertProfitStatement(handle, rowNo++, it++, String.format(Lang.as("　　　　%s小计"), map.getKey()), builder.deleteCharAt(builder.length() - 1).toString());
            list.add(statement);
            //添加合计
            //如果是特殊行，就拼接加号
            if (statement.getName_().contains(Lang.as("其他收益")) || statement.getName_().contains(Lang.as("营业收入"))) {
                rowNoBuilder.append(String.format("+row(#%s)", statement.getRowNo_()));
            } else {
                rowNoBuilder.append(String.format("-row(#%s)", statement.getRowNo_()));
            }
        }
        // delete(1, 2) drops the sign in front of the first term, so =+row(#103)-row(#107) becomes
        // =row(#103)-row(#107). With no groups the builder is just = and the delete changes
        // nothing.
        list.add(insertProfitStatement(handle, rowNo++, it++, Lang.as("合计"), rowNoBuilder.delete(1, 2).toString()));

        //插入新数据
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ProfitStatementEntity> entityProfit = EntityMany.open(handle, ProfitStatementEntity.class);
            // Every existing row is removed before the generated list is inserted, all in one
            // transaction.
            entityProfit.deleteAll();
            entityProfit.insert(list);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Builds an unsaved entity with display set on and Level_ unset. The caller decides when it is
     * written.
     */
    private ProfitStatementEntity insertProfitStatement(IHandle handle, int rowNo, int it, String name, String formula) {
        ProfitStatementEntity item = new ProfitStatementEntity();
        item.setCorpNo_(handle.getCorpNo());
        item.setRowNo_(rowNo);
        item.setIt_(it);
        item.setName_(name);
        item.setFormula_(formula);
        item.setDisplay_(true);
        return item;
    }

    public DataSet importNewTwo(IHandle handle, DataRow headIn) throws WorkingException {
        // If the defaults cannot be loaded, the exception leaves before commit is reached.
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ProfitStatementEntity> entity = EntityMany.open(handle, ProfitStatementEntity.class);
            entity.deleteAll();
            initProfitList(handle);
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
