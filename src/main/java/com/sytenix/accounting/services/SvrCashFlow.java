/*
 * Serves the cash-flow statement item list in t_cash_flow for the current company: searching,
 * downloading, adding, editing and reordering items, and checking their formulas. A default item
 * set is read once from the cashflow.xml resource into a shared static map, and initCashFlowList
 * copies it into the table. search does this automatically when an unfiltered query finds no rows,
 * and importNew does it after deleting the existing rows. Each item has a code, a row number that
 * formulas refer to, an It_ sort position and a collect-branch value. append and modify check
 * formulas with isFormula before writing, and modify shifts the other items' It_ values inside a
 * transaction when an item is moved.
 */
package com.sytenix.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.CashFlowEntity;
import com.sytenix.accounting.entity.CashFlowEntity.CollectBranchEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

import site.diteng.common.admin.config.LangGroupConfig;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 现金流量表
 * t_cash_flow：现金流量表项目表
 * 
 */
@Slf4j
@Component
public class SvrCashFlow implements IService {
    // 通过xml来解析的资金代码
    private static Map<String, CashFlowEntity> cashItems;

    /**
     * Lazily builds the shared map on the first call, and synchronized keeps two threads from
     * parsing it at once. A read or parse error is only logged and leaves an empty map behind, so
     * that call and every later one throw instead of reading the file again.
     */
    public static synchronized Map<String, CashFlowEntity> getCashItems() throws WorkingException {
        if (cashItems == null) {
            cashItems = new HashMap<>();
            SAXReader reader = new SAXReader();
            try (InputStream filepath = SvrCashFlow.class.getResourceAsStream("/cashflow.xml")) {
                // 禁止加载外部实体与外部DTD
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = reader.read(filepath);
                Element root = doc.getRootElement();
                // The document root is passed in too, but it is only added to the map if it
                // carries a code attribute itself.
                loadAccItem(cashItems, root);
            } catch (DocumentException | SAXException | IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        // Also covers a file that parses but contains no coded items.
        if (cashItems.size() == 0) {
            throw new WorkingException(Lang.as("默认现金流量表配置文件没有读取成功！"));
        }
        return cashItems;
    }

    /**
     * Walks the XML tree depth-first: an element with a code attribute becomes an entity, and an
     * element without one just groups its item children. Each entity is put after its children, so
     * nested items enter the map before their parent. A duplicate code replaces the earlier entry.
     */
    private static void loadAccItem(Map<String, CashFlowEntity> cashItems, Element root) {
        CashFlowEntity item = null;
        String cashCode = root.attributeValue("code");
        if (cashCode != null) {
            item = new CashFlowEntity();
            item.setCode_(cashCode);
            // rowno, it, collectbranch and level must be present and numeric, or Integer.parseInt
            // throws.
            item.setRowNo_(Integer.parseInt(root.attributeValue("rowno")));
            item.setIt_(Integer.parseInt(root.attributeValue("it")));
            item.setName_(root.attributeValue("name"));
            item.setCashFormula_(root.attributeValue("formula"));

            int coll = Integer.parseInt(root.attributeValue("collectbranch"));
            // collectbranch is an ordinal index into CollectBranchEnum, so 0 selects the first
            // constant, and an out-of-range value throws.
            item.setCollectBranch_(CollectBranchEnum.values()[coll]);

            item.setLevel_(Integer.parseInt(root.attributeValue("level")));
        }
        Iterator<?> j = root.elementIterator("item");
        while (j.hasNext()) {
            Element e = (Element) j.next();
            loadAccItem(cashItems, e);
        }
        // 将所有节点最后都put一次
        if (item != null) {
            cashItems.put(cashCode, item);
        }
    }

    // 查询 t_cash_flow
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        // Auto-seeding is allowed only for an unfiltered listing. A text search or code lookup
        // that finds nothing must not fill the table.
        boolean checkInit = true;
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select * from %s", "t_cash_flow");
        SqlWhere where = sql.addWhere();
        if (handIn.hasValue("SearchText_")) {
            where.AND() //
                    .like("Code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("Name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            checkInit = false;
        }
        where.eq("CorpNo_", handle.getCorpNo());
        if (handIn.hasValue("Code_")) {
            where.eq("Code_", handIn.getString("Code_"));
            checkInit = false;
        }
        where.build();
        sql.add("order by It_");
        sql.openReadonly();
        // 在打开资金代码清单时，如果数据库内没有资金代码则自动通过xml文件读取资金代码到数据库
        if (checkInit && sql.eof()) {
            // The SQL text is kept before seeding so the same query can be run again against the
            // newly inserted rows.
            String sqlText = sql.sqlText();
            initCashFlowList(handle);
            sql.clear();
            // attach reruns the saved statement, so the caller receives the seeded rows, sorted by
            // It_.
            sql.attach(sqlText);
        }
        return sql.setState(1);
    }

    // 通过xml 向 t_cash_flow 数据库表插入资金代码到数据库
    private void initCashFlowList(IHandle handle) throws WorkingException {
        // Each default item is inserted with newEntity and post under the current company. Nothing
        // here skips codes that already exist, so callers run it only on an empty table or right
        // after deleting the rows.
        EntityMany<CashFlowEntity> ds = EntityMany.open(handle, CashFlowEntity.class);
        LinkedHashMap<String, CashFlowEntity> items = ds.map(CashFlowEntity::getCode_);
        Map<String, CashFlowEntity> cashItems = getCashItems();
        for (String code : cashItems.keySet()) {
            CashFlowEntity entity = cashItems.get(code);
            CashFlowEntity item = ds.newEntity();

            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(entity.getCode_());
            item.setRowNo_(entity.getRowNo_());
            item.setIt_(entity.getIt_());
            // The stored name goes through Lang.get keyed by the item code in the cash-flow
            // language group, with the XML name passed along.
            item.setName_(Lang.get(SpringBean.get(LangGroupConfig.class).system_cashFlow, entity.getCode_(), entity.getName_()));
            item.setCollectBranch_(entity.getCollectBranch_());
            item.setCashFormula_(entity.getCashFormula_());
            item.setLevel_(entity.getLevel_());
            item.post();
            items.put(code, item);
        }
    }

    // 下载 t_cash_flow
    public DataSet download(IHandle handle, DataRow handIn) {
        // Same text filter as search, but rows with CollectBranch_ 2 are always left out. The
        // optional collectBranch parameter can narrow the result further.
        return EntityMany.open(handle, CashFlowEntity.class, where -> {
            if (handIn.hasValue("SearchText_")) {
                where.AND() //
                        .like("Code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                        .like("Name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
            if (handIn.hasValue("collectBranch"))
                where.eq("CollectBranch_", handIn.getString("collectBranch"));
            where.eq("CorpNo_", handle.getCorpNo());
            where.neq("CollectBranch_", 2);
        }).dataSet().setState(1);
    }

    // 插入 t_cash_flow
    @DataValidate(value = "Name_", message = "现金流量名称不允许为空！")
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        // Defaults for an empty table: the first code becomes A001 and the first row number 100.
        int maxCode = 1;
        int maxRowNo = 100;
        DataSet dataSet = EntityMany.open(handle, CashFlowEntity.class).dataSet();
        dataSet.disableStorage();
        if (!dataSet.eof()) {
            // The highest code is taken from the first row after a descending sort by Code_. Codes
            // are expected to be a letter followed by digits.
            dataSet.setSort("Code_ DESC");
            dataSet.fields();
            String code = dataSet.getString("Code_");
            // Example: top code A012 gives substring 012, then 12, then 13. RowNo_ is read from
            // that same row and incremented.
            maxCode = Integer.parseInt(code.substring(1)) + 1;
            maxRowNo = dataSet.getInt("RowNo_") + 1;
        }
        val rowNo = maxRowNo;
        // Pads to three digits, so 13 becomes A013. A value of 1000 or more gets no padding.
        String code = "A" + String.format("%03d", maxCode);// 资金代码:编号 +1
        String name = handIn.getString("Name_");// 名称
        String remark = handIn.getString("Remark_");// 备注
        String cashFormula = handIn.getString("CashFormula_");// 公式
        // The new row number is passed so the formula cannot refer to its own row. An invalid
        // formula throws before anything is written.
        isFormula(cashFormula, rowNo + "");

        EntityMany<CashFlowEntity> entityMany = EntityMany.open(handle, CashFlowEntity.class);
        // New items go to the end of the order, one past the largest It_, or 1 when the table is
        // empty.
        int maxIt = entityMany.stream().mapToInt(CashFlowEntity::getIt_).max().orElse(0);

        int it = maxIt + 1;// 排序：最大值+1
        EntityOne<CashFlowEntity> entity = EntityOne.open(handle, CashFlowEntity.class, code);

        // Fails if the generated code already exists. Otherwise it inserts the new item with the
        // values gathered above.
        entity.isPresentThrow(() -> {
            return new WorkingException(
                    String.format(Lang.as("现金流量代码：%s 已存在"), code));
        }).orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(code);
            item.setRowNo_(rowNo);
            item.setIt_(it);
            item.setName_(name);
            item.setCollectBranch_(handIn.getEnum("CollectBranch_", CollectBranchEnum.class));
            item.setRemark_(remark);
            item.setCashFormula_(cashFormula);
            return;
        });
        return entity.dataSet().setState(1);
    }

    // 修改 t_cash_flow
    @DataValidates({ //
            @DataValidate(value = "Code_", message = "现金流量代码不允许为空！"), //
            @DataValidate(value = "Name_", message = "现金流量名称不允许为空！") //
    })
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        int it = headIn.getInt("It_");
        isFormula(headIn.getString("CashFormula_"), headIn.getString("RowNo_"));
        EntityMany<CashFlowEntity> entityMany = EntityMany.open(handle, CashFlowEntity.class);
        // The upper bound for the requested position is the current largest It_, or 1 when there
        // are no rows.
        int maxIt = entityMany.stream().mapToInt(CashFlowEntity::getIt_).max().orElse(1);
        // Positions are 1-based. Both range checks run before the record is loaded.
        if (it <= 0) {
            throw new WorkingException(String.format(Lang.as("序不能为0或负数 %s"), it));
        }

        if (it > maxIt) {
            throw new WorkingException(
                    String.format(Lang.as("序不能为大于最大的序号 最大序号:%s"), maxIt));
        }

        EntityOne<CashFlowEntity> entity = EntityOne.open(handle, CashFlowEntity.class, code);

        entity.isEmptyThrow(() -> new WorkingException(
                String.format(Lang.as("现金流量代码：%s 不存在 无法修改"), code)));

        // The neighbour shift and the item's own update commit together. Example with old It_ 5:
        // moving to 2 selects It_ 2 to 4; moving to 8 selects It_ 6 to 8; leaving it at 5 selects
        // nothing.
        try (Transaction tx = new Transaction(handle)) {
            // 修改了排序：调整原序号与新序号之间其它项目的序号
            EntityMany.open(handle, CashFlowEntity.class, where -> {
                where.eq("CorpNo_", handle.getCorpNo());
                where.gte("It_", headIn.getInt("It_") < entity.get().getIt_() ? headIn.getInt("It_")
                        : entity.get().getIt_() + 1);
                where.lt("It_", headIn.getInt("It_") > entity.get().getIt_() ? headIn.getInt("It_") + 1
                        : entity.get().getIt_());
            }).updateAll(item -> {
                // 小于原序号的后移（+1），大于原序号的前移（-1）
                int it1 = 1 * item.getIt_() < entity.get().getIt_() ? 1 : -1;
                // Neighbours below the old position move down one slot, and those above it move up
                // one, freeing the target slot. In the example, 2 to 4 become 3 to 5, or 6 to 8
                // become 5 to 7.
                item.setIt_(item.getIt_() + it1);
            });
            
            // Writes the new name, position, remark, formula and branch, while code and row number
            // stay unchanged.
            entity.isEmptyThrow(() -> new WorkingException(
                    String.format(Lang.as("现金流量代码：%s 不存在 无法修改"), code)))
                    .update(item -> {
                        item.setName_(headIn.getString("Name_"));
                        item.setIt_(it);
                        item.setRemark_(headIn.getString("Remark_"));
                        item.setCashFormula_(headIn.getString("CashFormula_"));
                        item.setCollectBranch_(headIn.getEnum("CollectBranch_", CollectBranchEnum.class));
                    });
            tx.commit();
        }
        return entity.dataSet().setState(1);
    }

    /**
     * 获取现金流量表项目的代码
     * 
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet collectBranch(IHandle handle, DataRow headIn) {
        // Returns at most one row, the first item of the requested CollectBranch_, with branch 0
        // used when none is given.
        return EntityOne
                .open(handle, CashFlowEntity.class, //
                        where -> {
                            where.eq("CorpNo_", handle.getCorpNo());
                            if (headIn.hasValue("CollectBranch_"))
                                where.eq("CollectBranch_", headIn.getInt("CollectBranch_"));
                            else
                                where.eq("CollectBranch_", 0);
                            where.sqlText().setMaximum(1);
                        }) //
                .dataSet().setState(1);
    }

    /**
     * Rejects a formula that names its own row as (#n) or (n). It then splits the text at operator
     * characters and requires each piece to be empty, an ac(...) call or a row(#...) call. It
     * returns true on success and otherwise throws with the offending piece.
     */
    public boolean isFormula(String text, String rowNo) throws WorkingException {
        String formula = "";
        // The bracket class matches single characters: + - = * / and also the literal |.
        String regex = "[+|\\-|=|*|/|]";
        if (text.contains("(#" + rowNo + ")") || text.contains("(" + rowNo + ")")) {
            throw new WorkingException(
                    String.format(Lang.as("现金流量公式错误 行号不能是%s"), rowNo));
        }
        // Example: =row(#3)+ac(1001) hits = with an empty piece, builds row(#3) and checks it at
        // +, then builds ac(1001) and checks it at the end.
        for (char c : text.toCharArray()) {
            String str = Character.toString(c);
            if (str.matches(regex)) {
                if (formula.matches("ac\\(.*\\)") || formula.matches("row\\(#.*\\)") || formula == "") {
                    formula = "";
                } else {
                    throw new WorkingException(
                            String.format(Lang.as("现金流量公式格式错误: %s"), formula));
                }
            } else {
                formula += str;
            }
        }
        // The text after the last operator has not been checked inside the loop, so it is checked
        // here.
        if (formula.matches("ac\\(.*\\)") || formula.matches("row\\(#.*\\)") || formula == "") {
            return true;
        } else {
            throw new WorkingException(String.format(Lang.as("资产负债公式格式错误: %s"), formula));
        }
    }

    /**
     * 重新导入现金流量表的模版
     * 
     * @param handle
     * @param headIn
     * @return
     * @throws WorkingException
     */
    public DataSet importNew(IHandle handle, DataRow headIn) throws WorkingException {
        // Deletion and reseeding share one transaction, so a failure while reseeding leaves the
        // old rows in place.
        try (Transaction tx = new Transaction(handle)) {
            // 删除表数据
            EntityMany<CashFlowEntity> entity = EntityMany.open(handle, CashFlowEntity.class);
            entity.deleteAll();
            // 导入模板
            initCashFlowList(handle);
            tx.commit();
        }
        return new DataSet().setOk();
    }

}
