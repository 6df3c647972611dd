/*
 * Maintains each corporation's balance-sheet rows, each with a row number, a side (Type_ 0 or any
 * other value), a position within that side (It_), a display flag and a formula built from ac(...)
 * and row(#...) terms. Default rows come from a classpath XML file, parsed at most once into a
 * static cache. search fills an empty table from that cache when the query has no filters, and
 * reload replaces the table with it. reload2 instead rebuilds the table from top-level account
 * types. append and modify check formulas with isFormula and assign or shift It_ values within a
 * side, and search returns rows in two columns with each side's highest-It_ row together on the
 * final line.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.AssetsFormulaEntity;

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

/**
 * Instances hold no state of their own; the only shared state is the static cashItems cache,
 * guarded by the synchronized getter.
 */
@Component
@LastModified(main = "张三", name = "王五", date = "2024-04-03")
public class SvrAssetsFormula implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrAssetsFormula.class);

    /**
     * Default rows keyed by their rowno attribute text; null until the first getCashItems call,
     * then shared by every caller.
     */
    private static Map<String, AssetsFormulaEntity> cashItems;

    public static synchronized Map<String, AssetsFormulaEntity> getCashItems() throws WorkingException {
        // The map is assigned before the file is read, so an empty or failed parse leaves an empty
        // map that is never re-read, and every later call reaches the size check below and throws.
        if (cashItems == null) {
            // 先初始化列表
            cashItems = new HashMap<>();
            // 读出固定的公式文件
            InputStream filepath = SvrCashFlow.class.getResourceAsStream("/balancesheet.xml");
            SAXReader reader = new SAXReader();
            Document doc;
            try {
                doc = reader.read(filepath);
                Element root = doc.getRootElement();
                // Walks the whole element tree from the root; each element with a rowno attribute
                // becomes one entry.
                loadAccItem(cashItems, root);
            } catch (DocumentException e) {
                // A malformed file is only logged here; the emptiness check below turns it into a
                // WorkingException.
                log.error(e.getMessage(), e);
            }
        }
        if (cashItems.size() == 0)
            throw new WorkingException(Lang.as("默认资产负债表配置文件没有读取成功！"));
        // Returns the cached map itself, so every caller sees the same instance.
        return cashItems;
    }

    /**
     * Depth-first: entries under nested item elements are stored before their parent, and elements
     * without rowno serve only as containers. rowno, it, type and level must be integer text or
     * Integer.parseInt throws NumberFormatException; display is true only for the exact text true.
     */
    private static void loadAccItem(Map<String, AssetsFormulaEntity> cashItems, Element root) {
        AssetsFormulaEntity item = null;
        // 提取内容
        String rowno = root.attributeValue("rowno");
        if (rowno != null) {
            item = new AssetsFormulaEntity();
            item.setRowNo_(Integer.parseInt(root.attributeValue("rowno")));
            item.setIt_(Integer.parseInt(root.attributeValue("it")));
            item.setAccName_(root.attributeValue("acc_name"));
            item.setType_(Integer.parseInt(root.attributeValue("type")));
            item.setFormula_(root.attributeValue("formula"));
            item.setDisplay_("true".equals(root.attributeValue("display")));
            item.setLevel_(Integer.parseInt(root.attributeValue("level")));
        }
        // 添加对象到列表
        Iterator<?> j = root.elementIterator("item");
        while (j.hasNext()) {
            loadAccItem(cashItems, (Element) j.next());
        }
        if (item != null) {
            // Keyed by the raw rowno text, so a repeated rowno replaces the earlier entry.
            cashItems.put(rowno, item);
        }
    }

    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        // Seeding from the default file happens only for an unfiltered query, so a search that
        // merely matches nothing never fills the table.
        boolean checkInit = true;
        SqlWhere where = SqlWhere.create(AssetsFormulaEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        if (handIn.hasValue("SearchText_")) {
            where.AND().like("RowNo_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("AccName_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            // 有搜索条件时，不初始化预制数据
            checkInit = false;
        }
        if (handIn.hasValue("Display_")) {
            where.eq("Display_", handIn.getBoolean("Display_"));
            // 指定显示与否时，不初始化预制数据
            checkInit = false;
        }
        SqlText build = where.build();
        // 根据type_ 和 it_ 字段排序
        build.add("order by Type_,It_");
        EntityMany<AssetsFormulaEntity> aFData = EntityMany.open(handle, AssetsFormulaEntity.class, build);
        // 查询结果为空，而且没有输入搜索条件
        if (checkInit && aFData.dataSet().eof()) {
            // 将预制数据插入到表中
            initAssetsList(handle);
            // 传入查询条件重新查询
            aFData = EntityMany.open(handle, AssetsFormulaEntity.class, build);
        }
        // Because rows come ordered by Type_ then It_, every left-side row is read before any
        // right-side row.
        DataSet data = aFData.dataSet();
        DataSet dataSet = new DataSet();
        // 通过type_对当前的数据分组
        Map<Integer, List<DataRow>> maps = data.records().stream().collect(Collectors.groupingBy(ds -> ds.getInt("Type_") == 0 ? 0 : 1));
        // 获取每组中的最大it_值，如果没有就默认为1
        int max0It = maps.getOrDefault(0, new ArrayList<>()).stream().mapToInt(ds -> ds.getInt("It_")).max().orElse(1);
        // Each side's highest It_ is found, with 1 when the side is empty; the row holding it is
        // kept out of the running lines and placed on the last line, so both totals line up.
        int max1It = maps.getOrDefault(1, new ArrayList<>()).stream().mapToInt(ds -> ds.getInt("It_")).max().orElse(1);
        // Collects both sides' maximum-It_ rows; if several rows on one side share the maximum,
        // the later one overwrites the earlier.
        DataRow dataRow = new DataRow();
        boolean bool = false;
        while (data.fetch()) {
            if ((0 == data.getInt("Type_") && max0It == data.getInt("It_")) || (data.getInt("Type_") >= 1 && max1It == data.getInt("It_"))) {
                if (0 == data.getInt("Type_")) {
                    dataRow.setValue("It1_", data.getString("It_"));
                    dataRow.setValue("RowNo1_", data.getString("RowNo_"));
                    dataRow.setValue("AccName1_", data.getString("AccName_"));
                    dataRow.setValue("Level1_", data.getInt("Level_"));
                    dataRow.setValue("Display1_", data.getBoolean("Display_") ? Lang.as("已显示") : Lang.as("未显示"));
                    // 增加一个内容列用于查看公式内容
                    dataRow.setValue("Content1_", Lang.as("内容"));
                } else if (1 <= data.getInt("Type_")) {
                    dataRow.setValue("It2_", data.getString("It_"));
                    dataRow.setValue("RowNo2_", data.getString("RowNo_"));
                    dataRow.setValue("AccName2_", data.getString("AccName_"));
                    dataRow.setValue("Level2_", data.getInt("Level_"));
                    dataRow.setValue("Display2_", data.getBoolean("Display_") ? Lang.as("已显示") : Lang.as("未显示"));
                    // 增加一个内容列用于查看公式内容
                    dataRow.setValue("Content2_", Lang.as("内容"));
                }
            } else {
                // Each left row opens a new output line.
                if (data.getInt("Type_") == 0) {
                    // 追加一行
                    dataSet.append();
                    // 将查询的数据追加至dataSet中
                    dataSet.setValue("It1_", data.getString("It_"));
                    dataSet.setValue("RowNo1_", data.getString("RowNo_"));
                    dataSet.setValue("AccName1_", data.getString("AccName_"));
                    dataSet.setValue("Level1_", data.getInt("Level_"));
                    dataSet.setValue("Display1_", data.getBoolean("Display_") ? Lang.as("已显示") : Lang.as("未显示"));
                    // 增加一个内容列用于查看公式内容
                    dataSet.setValue("Content1_", Lang.as("内容"));
                } else if (data.getInt("Type_") >= 1) {
                    // A right row moves dataSet on to the next line instead of appending, so right
                    // entries fill the lines the left side created, from the top down.
                    dataSet.fetch();
                    // 将查询的数据追加至dataSet中
                    dataSet.setValue("It2_", data.getString("It_"));
                    dataSet.setValue("RowNo2_", data.getString("RowNo_"));
                    dataSet.setValue("AccName2_", data.getString("AccName_"));
                    dataSet.setValue("Level2_", data.getInt("Level_"));
                    dataSet.setValue("Display2_", data.getBoolean("Display_") ? Lang.as("已显示") : Lang.as("未显示"));
                    // 增加一个内容列用于查看公式内容
                    dataSet.setValue("Content2_", Lang.as("内容"));
                    // On the last line an empty line is appended ahead, so a further right row
                    // still has a line to move onto; bool records that this spare line may be left
                    // over.
                    if (dataSet.recNo() == dataSet.size()) {
                        // 如果进入最后一条则追加空
                        bool = true;
                        dataSet.append();
                    }
                }
            }
        }

        if (bool) {
            // Removes the current line, which is the spare line appended after the last right row
            // was written.
            dataSet.delete();
        }
        // Skipped for an empty result, so no rows gives an empty dataset rather than a lone blank
        // line.
        if (data.size() > 0) {
            dataSet.append();
            dataSet.copyRecord(dataRow);
        }
        return dataSet.setState(1);
    }

    /**
     * Returns the corporation's rows unpivoted in Type_, It_ order, without seeding defaults when
     * the table is empty.
     */
    public DataSet searchDialog(IHandle handle, DataRow handIn) {
        SqlWhere where = SqlWhere.create(AssetsFormulaEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        SqlText build = where.build();
        build.add("order by Type_,It_");
        EntityMany<AssetsFormulaEntity> aFData = EntityMany.open(handle, AssetsFormulaEntity.class, build);
        return aFData.dataSet().setState(1);
    }

    /**
     * Copies each cached default row under the caller's corporation, posting one at a time in
     * HashMap key order rather than row-number order. Nothing here checks for existing rows;
     * callers run it only after an empty unfiltered search or after deleteAll.
     */
    private void initAssetsList(IHandle handle) throws WorkingException {
        EntityMany<AssetsFormulaEntity> ds = EntityMany.open(handle, AssetsFormulaEntity.class);
        // 获取资产负债表原始数据
        Map<String, AssetsFormulaEntity> cashItems = getCashItems();
        // 遍历原始数据将数据插入到专用表中
        for (String code : cashItems.keySet()) {
            AssetsFormulaEntity entity = cashItems.get(code);
            AssetsFormulaEntity item = ds.newEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setRowNo_(entity.getRowNo_());
            item.setIt_(entity.getIt_());
            item.setAccName_(entity.getAccName_());
            item.setType_(entity.getType_());
            item.setFormula_(entity.getFormula_());
            item.setDisplay_(entity.isDisplay_());
            item.setLevel_(entity.getLevel_());
            item.post();
        }
    }

    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        // 100 is the row number used when the table read below has no rows.
        int maxRowNo = 100;
        DataSet dataSet = EntityMany.open(handle, AssetsFormulaEntity.class).dataSet().disableStorage();
        if (!dataSet.eof()) {
            dataSet.setSort(new String[]{"RowNo_ DESC"});
            dataSet.fields();
            // Sorted by RowNo_ descending, the current row's RowNo_ plus one becomes the new
            // number, e.g. a highest row of 118 gives 119.
            maxRowNo = dataSet.getInt("RowNo_") + 1;
        }
        int rowNo = maxRowNo;
        String accName_ = handIn.getString("AccName_");
        String formula = handIn.getString("Formula_");
        // 判断公式格式是否正确 ，同时判断当前行号在设置表达式中的位置
        isFormula(formula, "" + rowNo);
        String remark = handIn.getString("Remark_");
        boolean Display = handIn.getBoolean("Display_");
        int type = handIn.getInt("Type_");
        EntityMany<AssetsFormulaEntity> entityMany = EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            // 通过type分组获取最大的it数值
            where.eq("Type_", type);
        });
        int maxIt = entityMany.stream().mapToInt(AssetsFormulaEntity::getIt_).max().orElse(0);
        // The new row goes after the last row of its Type_: a highest It_ of 7 gives 8, and an
        // empty side gives 1.
        int it = maxIt + 1;

        try (Transaction tx = new Transaction(handle)) {
            // The row number is looked up inside the transaction and a taken number raises
            // WorkingException, so an existing row is never overwritten; Level_ is left unset.
            EntityOne.open(handle, AssetsFormulaEntity.class, "" + rowNo)
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("资产负债表：%s 已存在"), rowNo)))
                    .orElseInsert(item -> {
                        item.setCorpNo_(handle.getCorpNo());
                        item.setRowNo_(rowNo);
                        item.setAccName_(accName_);
                        item.setDisplay_(Display);
                        item.setFormula_(formula);
                        item.setRemark_(remark);
                        item.setType_(type);
                        item.setIt_(it);
                    });
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Updates the row found by RowNo_, which itself never changes. Checks run in this order: the
     * formula, It_ above 0, the row exists, and, for an unchanged Type_, It_ no larger than that
     * side's maximum.
     */
    @DataValidate(value = {"RowNo_" }, message = "行号不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String columnNo = headIn.getString("RowNo_");
        String accName = headIn.getString("AccName_");
        String formula = headIn.getString("Formula_");
        boolean Display = headIn.getBoolean("Display_");
        String remark = headIn.getString("Remark_");
        int type = headIn.getInt("Type_");
        int it = headIn.getInt("It_");
        isFormula(formula, columnNo);
        EntityMany<AssetsFormulaEntity> entityMany = EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            // 通过type分组，获取当前组的最大值
            where.eq("Type_", type);
        });
        // 获取当前表同类型 it数值最大的
        int maxIt = entityMany.stream().mapToInt(AssetsFormulaEntity::getIt_).max().orElse(0);
        if (it <= 0) {
            throw new WorkingException(String.format(Lang.as("序不能为0或负数 %s"), it));
        }
        // 要被修改的目标
        EntityOne<AssetsFormulaEntity> entity = EntityOne.open(handle, AssetsFormulaEntity.class, columnNo);
        entity.isEmptyThrow(() -> new WorkingException(String.format(Lang.as("资产负债表：%s %s 不存在 无法进行修改"), columnNo, accName)));
        try (Transaction tx = new Transaction(handle)) {
            // 如果类型没有发生改变
            if (entity.get().getType_() == type) {
                // 如果ui使用的it字段值大于数据库表中的最大值
                if (it > maxIt) {
                    // maxIt already counts this row, so the allowed range is 1..maxIt. The rows
                    // strictly between the old and new positions then shift one step toward the
                    // old one: moving It_ 5 to 2 turns 2..4 into 3..5, moving 2 to 5 turns 3..5
                    // into 2..4, and an unchanged It_ selects no rows.
                    throw new WorkingException(String.format(Lang.as("序不能为大于最大的序号 最大序号:%s"), maxIt));
                }
                // 1. 查询出去掉原本对象需要修改的记录
                // 2. 修改序
                EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
                    where.eq("CorpNo_", handle.getCorpNo());
                    where.eq("Type_", type);
                    // 如果ui使用的it字段数值连续大于数据库原来的值
                    where.gte("It_", headIn.getInt("It_") < entity.get().getIt_() ? headIn.getInt("It_") : entity.get().getIt_() + 1);

                    where.lt("It_", headIn.getInt("It_") > entity.get().getIt_() ? headIn.getInt("It_") + 1 : entity.get().getIt_());
                }).updateAll(item -> item.setIt_(item.getIt_() + 1 * (item.getIt_() < entity.get().getIt_() ? 1 : -1)));

            } else {
                // When the stored Type_ differs from the requested one, the rows after this one on
                // its former side move up by one to close its gap, e.g. leaving It_ 3 of 6 turns
                // 4..6 into 3..5.
                EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
                    where.eq("CorpNo_", handle.getCorpNo());
                    where.eq("Type_", entity.get().getType_());
                    where.gt("It_", entity.get().getIt_());
                }).updateAll(item -> item.setIt_(item.getIt_() - 1));
            }
            // The existence check repeats before writing, inside the same transaction as the
            // shifts above.
            entity.isEmptyThrow(() -> new WorkingException(String.format(Lang.as("资产负债表：%s %s 不存在 无法进行修改"), columnNo, accName))).update(item -> {
                item.setAccName_(accName);
                item.setDisplay_(Display);
                item.setFormula_(formula);
                item.setType_(type);
                item.setRemark_(remark);
                // 如果类型并没有修改
                if (entity.get().getType_() == type) {
                    item.setIt_(it);
                } else {
                    // 如果类型发生修改 将it 赋值为最大值
                    item.setIt_(maxIt + 1);
                }

            });
            tx.commit();
        }
        // Returns the dataset behind the single updated entity.
        return entity.dataSet().setState(1);
    }

    /**
     * k作用 : 判断表达式格式
     * @param formula 公式
     * @param rowNo   行号
     * @return {@link boolean}
     * @throws WorkingException workingexception
     */
    public boolean isFormula(String formula, String rowNo) throws WorkingException {
        // 公式按照运算符拆分后的当前片段
        String str1 = "";
        String text = formula;
        // 运算符
        String regex = "[+|\\-|=|*|/|]";
        // 判断公式中是否引用了当前行号，如 (1) (#1) 这样的字符串
        if (text.contains("(#" + rowNo + ")") || text.contains("(" + rowNo + ")")) {
            // Plain substring matching, so for row 5 text such as ac(5) is rejected as well as
            // row(#5).
            throw new WorkingException(String.format(Lang.as("资产负债公式错误 行号不能是%s"), rowNo));
        }
        // Splits on +, -, =, *, / and |, each taken as a single character by the bracketed
        // pattern. Every piece between separators must be empty or fully match ac(...) or
        // row(#...); only a piece's start and end are checked, and a separator inside brackets
        // splits the term, so ac(1-2) fails on ac(1.
        char[] ch = text.toCharArray();
        for (char c : ch) {
            // 将char数组中的字符单个重置为字符串
            String str = Character.toString(c);
            // 通过正则匹配（+|-|=|*|/|） 判断是否需要拆分 合并公式
            if (str.matches(regex)) {
                // 可以保证至少有一个字符串匹配row(#..)  ac(....)格式
                if (!str1.matches("ac\\(.*\\)") && !str1.matches("row\\(#.*\\)")) {
                    if (str1 != "") {
                        throw new WorkingException(String.format(Lang.as("资产负债公式格式错误: %s"), str1));
                    }
                }
                // 如果里面没有数据 或者里面满足两个正则其中一个的情况下直接重置为空字符串
                str1 = "";
            } else {
                // 遍历当前循环到的字符添加到 str1中
                str1 += str;
            }
        }
        // 循环遍历完公式后 截取公式的最后一段字符串，判断是完全满足ac(..)  #row( ) 字符串格式
        if (!str1.matches("ac\\(.*\\)") && !str1.matches("row\\(#.*\\)")) {
            // The last piece has no separator after it, so it is checked here: in
            // =ac(1001)+row(#101) that is row(#101), which passes, while =ac(1001)+5 throws on 5.
            if (str1 != "") {
                throw new WorkingException(String.format(Lang.as("资产负债公式格式错误: %s"), str1));
            }
        }
        // Never returns false; every rejected formula throws instead.
        return true;
    }

    /**
     * k作用 ： 重新加载当前表的数据
     * @param handle  句柄
     * @param headIn 使用dataRow对象接受
     * @return {@link boolean}
     * @throws WorkingException workingexception
     */
    public boolean reload(IHandle handle, DataRow headIn) throws WorkingException {
        // Deleting and reseeding run in one transaction, committed only after both finish.
        try (Transaction tx = new Transaction(handle)) {
            EntityMany.open(handle, AssetsFormulaEntity.class).deleteAll();
            initAssetsList(handle);
            tx.commit();
        }
        return true;
    }

    /**
     * k 作用 ： 自动组装匹配资产负债表
     * @param handle  处理
     * @param headIn 数据行
     * @return boolean
     */
    public boolean reload2(IHandle handle, DataRow headIn) {
        // Only top-level account types (Level_ 0) become rows, sorted by Code_ and split into the
        // left side (Type_ 0) and the right side (any other Type_).
        EntityMany<Acctype2Entity> accMany = EntityMany.open(handle, Acctype2Entity.class, where -> {
            where.eq("Level_", 0);
        });
        Map<String, List<Acctype2Entity>> collect = accMany.stream().sorted(Comparator.comparing(Acctype2Entity::getCode_)).collect(Collectors.groupingBy(item -> {
            return item.getType_() == 0 ? "0" : "1";
        }, Collectors.toList()));
        List<AssetsFormulaEntity> formulaList = new ArrayList<>();
        // Counters shared by both assemble calls: row numbers continue from 99, so the first row
        // is 100 and the two sides never reuse one, while leftIt and rightIt number each side from
        // 1 separately.
        Map<String, Integer> itMap = new HashMap<>();
        itMap.put("maxRowNo", 99);
        itMap.put("leftIt", 0);
        itMap.put("rightIt", 0);
        for (Map.Entry<String, List<Acctype2Entity>> entry : collect.entrySet()) {
            String key = entry.getKey();
            if ("0".equals(key)) {
                assemble(handle, entry.getValue(), formulaList, itMap, 0);
            } else {
                assemble(handle, entry.getValue(), formulaList, itMap, 1);
            }
        }
        // All rows are built in memory first; deletion of the old table and insertion of the new
        // rows commit together.
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<AssetsFormulaEntity> entityAssets = EntityMany.open(handle, AssetsFormulaEntity.class);
            entityAssets.deleteAll();
            entityAssets.insert(formulaList);
            tx.commit();
        }
        return true;
    }

    /**
     * k 作用：按科目属性组装资产负债表公式
     * @param accTypeList  acctype列表
     * @param type         类型 0资产  1负债及所有者权益
     * @param formulaList  formula列表
     * @param itMap        行号与序号计数
     */
    private void assemble(IHandle handle, List<Acctype2Entity> accTypeList, List<AssetsFormulaEntity> formulaList, Map<String, Integer> itMap, Integer type) {
        // 按科目属性分类
        Map<String, List<Acctype2Entity>> attributeMap = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in order of each group's lowest Code_, with accounts in Code_
        // order inside a group; a blank AccAttribute_ falls into the translated catch-all group.
        accTypeList.stream()
                .sorted(Comparator.comparing(Acctype2Entity::getCode_))
                .collect(Collectors.toList()).forEach(item1 -> {
                    String accAttribute = "".equals(item1.getAccAttribute_()) ? Lang.as("其他") : item1.getAccAttribute_();
                    if (attributeMap.containsKey(accAttribute)) {
                        attributeMap.get(accAttribute).add(item1);
                    } else {
                        List<Acctype2Entity> accTypeList1 = new ArrayList<>();
                        accTypeList1.add(item1);
                        attributeMap.put(accAttribute, accTypeList1);
                    }
                });
        // Example for left accounts 1001 and 1002 in group A and 1122 in group B, starting fresh:
        // 100 header A, 101 and 102 the accounts, 103 subtotal, 104 header B, 105 the account, 106
        // subtotal, 107 total, with It_ 1 to 8.
        List<Integer> rowNoList = new ArrayList<>();
        for (Map.Entry<String, List<Acctype2Entity>> attrEntry : attributeMap.entrySet()) {
            String attrEntryKey = attrEntry.getKey();
            List<Acctype2Entity> value = attrEntry.getValue();
            Acctype2Entity accType = value.get(0);
            // Header and subtotal rows use the group's first account only for its Type_; the
            // header's formula is empty.
            AssetsFormulaEntity createObj = createObj(handle, attrEntryKey, accType, "", itMap);
            formulaList.add(createObj);
            // Accounts 1001 and 1002 give =ac(1001)+ac(1002); a single account gives =ac(1001).
            String formulas = "=";
            for (int i = 0; i < value.size(); i++) {
                Acctype2Entity item = value.get(i);
                // Account rows are indented with full-width spaces, subtotals further still.
                String name = String.format("　　%s", item.getName_());
                String formula = String.format("ac(%s)", item.getCode_());
                if (value.size() == i + 1) {
                    formulas += formula;
                } else {
                    formulas += String.format("%s+", formula);
                }
                AssetsFormulaEntity createObj1 = createObj(handle, name, item, formula, itMap);
                formulaList.add(createObj1);
            }
            AssetsFormulaEntity createObj2 = createObj(handle, String.format(Lang.as("　　　　%s小计"), attrEntryKey), accType, formulas, itMap);
            formulaList.add(createObj2);
            // Subtotal row numbers feed the side's grand total below.
            rowNoList.add(createObj2.getRowNo_());
        }
        // Subtotals on rows 103 and 106 give =row(#103)+row(#106); with no groups the formula
        // stays a bare =.
        String formulas = "=";
        for (int i = 0; i < rowNoList.size(); i++) {
            String formula = String.format("row(#%s)", rowNoList.get(i));
            if (rowNoList.size() == i + 1) {
                formulas += formula;
            } else {
                formulas += String.format("row(#%s)+", rowNoList.get(i));
            }
        }
        // A fresh account type supplies only the side: 0 for the asset total and 100 for the other
        // side, so that total carries Type_ 100 whatever its accounts' types. Created last for its
        // side, the total gets the side's highest It_, which is what search places on the final
        // line.
        Acctype2Entity accType = new Acctype2Entity();
        if (type == 0) {
            accType.setType_(0);
            AssetsFormulaEntity createObj3 = createObj(handle, Lang.as("资产合计"), accType, formulas, itMap);
            formulaList.add(createObj3);
        } else {
            accType.setType_(100);
            AssetsFormulaEntity createObj3 = createObj(handle, Lang.as("负债及所有者权益合计"), accType, formulas, itMap);
            formulaList.add(createObj3);
        }
    }

    // 根据当前传入的数据拼装当前报表对象
    private AssetsFormulaEntity createObj(IHandle handle, String accName, Acctype2Entity item, String formula, Map<String, Integer> itMap) {
        // Each call advances the shared row counter and one side counter in itMap: leftIt for
        // Type_ 0, rightIt otherwise. Every row built here is displayed, has an empty remark and
        // leaves Level_ unset.
        Integer maxRowNo = itMap.get("maxRowNo") + 1;
        itMap.put("maxRowNo", maxRowNo);
        AssetsFormulaEntity entity = new AssetsFormulaEntity();
        entity.setCorpNo_(handle.getCorpNo());
        entity.setRowNo_(maxRowNo);
        entity.setAccName_(accName);
        entity.setDisplay_(true);
        entity.setFormula_(formula);
        entity.setRemark_("");
        if (item.getType_() == 0) {
            Integer leftIt = itMap.get("leftIt") + 1;
            itMap.put("leftIt", leftIt);
            entity.setType_(0);
            entity.setIt_(leftIt);
        } else {
            Integer rightIt = itMap.get("rightIt") + 1;
            itMap.put("rightIt", rightIt);
            entity.setType_(item.getType_());
            entity.setIt_(rightIt);
        }
        return entity;
    }
}
