/*
 * Maintains asset category records in ware_class_record, each holding four account codes. search
 * lists categories with their account names resolved, download loads one category by its code, and
 * append inserts a category under a newly generated hexadecimal code. modify updates a category
 * and copies the new accounts into matching ware_class rows and into the untransferred share
 * details of assets in that category. append and getNewClassCode both take the static
 * classCodeLock, so two appends in this process cannot read the same maximum code, and modify
 * makes all of its writes inside one Transaction that it commits at the end.
 */
package com.sytenix.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.accounting.entity.WareClassRecordEntity;
import com.sytenix.pa.entity.WareClassEntity;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pa.entity.WareShareDetailEntity;

@Component
@LastModified(main = "王明", name = "陈亮", date = "2024-03-21")
public class SvrWareClassRecord implements IService {

    /**
     * Static, so every instance of this component shares it; it serialises code generation and
     * insert only among threads of one process.
     */
    private static final ReentrantLock classCodeLock = new ReentrantLock();

    /**
     * Entry point that only hands this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareClassRecord.class);
    }

    /**
     * 查询类别代码信息
     *
     * @param headIn 表头信息
     * @return dataOut 查询出来的信息
     *
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // 查询对应数据
        SqlQuery dataOut = EntityMany.open(handle, WareClassRecordEntity.class, (Consumer<SqlWhere>) where -> {
            // The ClassName_ filter is added only when the request supplies it, while Used_ is
            // always added as a like condition with whatever value headIn holds.
            if (headIn.hasValue("ClassName_")) {
                where.like("ClassName_", headIn.getString("ClassName_"));
            }
            where.like("Used_", headIn.getString("Used_"));
        }).dataSet();
        dataOut.disableStorage();

        // 科目转换，将科目号转化为科目名称
        dataOut.first();
        // A row gets a name column only for the account codes it holds, so a row with none of the
        // four codes gets no name columns; GetAccName runs once per present code, up to four
        // lookups per row.
        while (dataOut.fetch()) {
            if (dataOut.current().hasValue("CrAccCode_"))
                dataOut.setValue("CrAccName", FinanceTools.GetAccName(handle, dataOut.getString("CrAccCode_")));
            if (dataOut.current().hasValue("DrAccCode_"))
                dataOut.setValue("DrAccName", FinanceTools.GetAccName(handle, dataOut.getString("DrAccCode_")));
            if (dataOut.current().hasValue("FAAccCode_"))
                dataOut.setValue("FAAccName", FinanceTools.GetAccName(handle, dataOut.getString("FAAccCode_")));
            if (dataOut.current().hasValue("MrAccCode_"))
                dataOut.setValue("MrAccName", FinanceTools.GetAccName(handle, dataOut.getString("MrAccCode_")));
        }

        return dataOut.setState(1);
    }

    /**
     * 新增类别代码信息
     *
     * @param headIn 前端传来的需要进行添加数据的内容
     */
    @DataValidate(value = "ClassName_", message = "类别名称不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException, WorkingException {
        // The lock spans both code generation and the insert, so no other thread can read the same
        // maximum Code_ in between; finally releases it even when the duplicate-name check throws.
        classCodeLock.lock();
        try {
            // 获取新的类别代码code（16进制）
            String classCode = this.getNewClassCode(handle, headIn);

            // 生成一个实体，并判断该类别名称是否已在数据库存在，如果不存在的话则向数据库中新增数据
            EntityOne<WareClassRecordEntity> entity = EntityOne.open(handle, WareClassRecordEntity.class,
                            where -> where.eq("ClassName_", headIn.getString("ClassName_")))
                    .isPresentThrow(() -> new DataQueryException(
                            String.format(Lang.as("类别名称已存在"), headIn.getString("ClassName_"))));
            // This runs only when no row with this ClassName_ exists, because isPresentThrow above
            // has already thrown otherwise; Used_ is not set here, unlike in modify.
            entity.orElseInsert(item -> {
                item.setCode_(classCode);
                item.setClassName_(headIn.getString("ClassName_"));
                item.setCrAccCode_(headIn.getString("CrAccCode_"));
                item.setDrAccCode_(headIn.getString("DrAccCode_"));
                item.setFAAccCode_(headIn.getString("FAAccCode_"));
                item.setMrAccCode_(headIn.getString("MrAccCode_"));
                item.setRemark_(headIn.getString("Remark_"));
            });

            return entity.dataSet().setState(1);
        } finally {
            classCodeLock.unlock();
        }
    }

    /**
     * 根据科目代码查找信息并传送给前端展示
     *
     * @param headIn 传送到前端的表头信息
     * @return dataOut 查询到的信息
     *
     */
    @DataValidate(value = "Code_", message = "科目代码不允许为空")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        // 将科目代码的数据，在数据库中查询，并返回查询结果
        DataSet dataOut = EntityOne.open(handle, WareClassRecordEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new DataQueryException(
                        String.format(Lang.as("%s 科目代码不存在"), headIn.getString("Code_"))))
                .dataSet().disableStorage();

        // 科目转换，将科目号转化为科目名称
        if (!Utils.isEmpty(dataOut.getString("CrAccCode_")))
            dataOut.setValue("CrAccName", FinanceTools.GetAccName(handle, dataOut.getString("CrAccCode_")));
        if (!Utils.isEmpty(dataOut.getString("DrAccCode_")))
            dataOut.setValue("DrAccName", FinanceTools.GetAccName(handle, dataOut.getString("DrAccCode_")));
        if (!Utils.isEmpty(dataOut.getString("MrAccCode_")))
            dataOut.setValue("MrAccName", FinanceTools.GetAccName(handle, dataOut.getString("MrAccCode_")));
        if (!Utils.isEmpty(dataOut.getString("FAAccCode_")))
            dataOut.setValue("FAAccName", FinanceTools.GetAccName(handle, dataOut.getString("FAAccCode_")));
        // The entity is opened by its Code_ key, so the result is the single category row with any
        // resolved account names beside the codes; isEmptyThrow stops a missing code before any
        // name lookup.
        return dataOut.setState(1);
    }

    /**
     * 修改已知的科目信息
     *
     * @param headIn 前端传来的需要修改的信息
     *
     */
    @DataValidate(value = "Code_", name = "类别代码不允许为空")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataQueryException {
        // All three updates below run in this transaction, and tx.commit() is reached only if none
        // of them throws.
        try (Transaction tx = new Transaction(handle)) {
            // 判断科目代码是否存在，不存在就抛出异常，并给出原因，存在则执行更新操作
            EntityOne<WareClassRecordEntity> entity = EntityOne.open(handle, WareClassRecordEntity.class,
                            headIn.getString("Code_"))
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s类别代码不存在"), headIn.getString("Code_"))))
                    .update(item -> {
                        // Every listed field is overwritten from headIn, so callers must send the
                        // full record and not only the fields they changed.
                        item.setClassName_(headIn.getString("ClassName_"));
                        item.setCrAccCode_(headIn.getString("CrAccCode_"));
                        item.setDrAccCode_(headIn.getString("DrAccCode_"));
                        item.setFAAccCode_(headIn.getString("FAAccCode_"));
                        item.setMrAccCode_(headIn.getString("MrAccCode_"));
                        item.setUsed_(headIn.getEnum("Used_", WareClassRecordEntity.WareClassRecordUsedEnum.class));
                        item.setRemark_(headIn.getString("Remark_"));
                    });

            // 将ware_class（固定资产类别资料主档）表中同类别代码的科目改变
            EntityMany.open(handle, WareClassEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("Code_", headIn.getString("Code_"));
            }).updateAll(item -> {
                // Only the four account codes of ware_class rows with this category Code_ change;
                // their other columns stay as they are.
                item.setCrAccCode_(headIn.getString("CrAccCode_"));
                item.setDrAccCode_(headIn.getString("DrAccCode_"));
                item.setFAAccCode_(headIn.getString("FAAccCode_"));
                item.setMrAccCode_(headIn.getString("MrAccCode_"));
            });

            // 根据ware_class_record（自定义固定资产信息）表和ware_class（固定资产类别资料主档）表的类别代码找出ware_info（固定资产历史） 表中所有匹配的行，从而找到固定资产编号
            BuildQuery query = new BuildQuery(handle);
            // The company filter binds to ware_info and the category filter to ware_class_record,
            // so the joins yield asset numbers whose ClassCode_ belongs to a ware_class row with
            // this category Code_.
            query.byField("wi.CorpNo_", handle.getCorpNo());
            query.byField("wr.Code_", headIn.getString("Code_"));
            query.add("select wi.AssetNo_ from %s wi", "ware_info");
            query.add(
                    "inner join %s wc on wi.CorpNo_ = wc.CorpNo_ and wi.ClassCode_ = wc.ClassCode_",
                    "ware_class");
            query.add(
                    "inner join %s wr on wi.CorpNo_ = wr.CorpNo_ and wr.Code_ = wc.Code_",
                    "ware_class_record");
            MysqlQuery assetQuery = query.open();

            // 将这些固定资产未结转的分摊明细找出来，更新贷方、借方及固定资产科目
            List<String> list = assetQuery.records().stream()
                    .map(row -> row.getString("AssetNo_"))
                    .distinct()
                    .collect(Collectors.toList());
            // distinct() above removes assets repeated by the joins; when no asset matches, no
            // share details are opened or changed.
            if (!Utils.isEmpty(list)) {
                EntityMany<WareShareDetailEntity> entityMany = EntityMany.open(handle, WareShareDetailEntity.class,
                        (Consumer<SqlWhere>) where -> {
                            where.in("AssetNo_", list);
                            where.eq("Trans_", false);
                        });
                // Only details with Trans_ false are loaded, so already transferred rows keep
                // their old accounts; MrAccCode_ is not copied to share details, and each row is
                // posted on its own.
                for (WareShareDetailEntity item : entityMany) {
                    item.setCrAccCode_(headIn.getString("CrAccCode_"));
                    item.setDrAccCode_(headIn.getString("DrAccCode_"));
                    item.setFAAccCode_(headIn.getString("FAAccCode_"));
                    item.post();
                }
            }

            // Reached only after the record, the ware_class rows and the share details have all
            // been written.
            tx.commit();
            return entity.dataSet().setState(1);
        }
    }

    /**
     * 获取新的类别代码
     *
     * @return 新的类别代码
     */
    private String getNewClassCode(IHandle handle, DataRow headIn) throws WorkingException {
        // 加锁后生成新编号
        ReentrantLock lock = classCodeLock;
        try {
            // append already holds this lock; ReentrantLock counts the nested hold, so the unlock
            // in finally releases only this level and append keeps its hold.
            lock.lock();

            // 获取数据库中对该公司已注册的资产类别最后的一个16进制编码
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            // When the company has no rows, the maximum falls back to 100, which is read as
            // hexadecimal below: 0x100 is 256, so the first code is 257, formatted as "101".
            cdsTmp.add("select ifnull(Max(Code_),100) as MaxCode_ from %s", "ware_class_record");
            cdsTmp.add("where CorpNo_='%s'", handle.getCorpNo());
            cdsTmp.open();

            // 将16进制转换为10进制，超过4095则报错，否则累加上1后返回16进制
            int lastClassCode = Integer.valueOf(cdsTmp.getString("MaxCode_"), 16);
            // The limit is checked on the new code, so a last code of "FFF" (4095) raises the
            // error instead of returning "1000".
            if (lastClassCode + 1 > 4095) {
                throw new WorkingException(Lang.as("资产类别编码太多，生成失败！"));
            } else {
                // %02x pads to at least two hex digits and toUpperCase capitalises the letters;
                // for example, 171 gives "ab", which becomes "AB".
                return String.format("%02x", lastClassCode + 1).toUpperCase();
            }
        } finally {
            lock.unlock();
        }
    }
}
