/*
 * Manages imported office-supply opening records. search lists the records. append validates and
 * stores one record. updateFinal turns a stored record into class totals, documents and a stock
 * record. clearImportData undoes a whole import file. append resolves mobile numbers into staff
 * codes, or plate numbers when DitengCommon.isQFDeviceOperator is true, then inserts the record
 * and calls updateFinal before committing its own transaction. updateFinal writes the AUNo_ and
 * BUNo_ numbers back onto the record, and clearImportData relies on them to find and subtract the
 * same quantities.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;

import com.sytenix.charge.entity.ChargeOfficeSupplyBEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyClassEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyInfoEntity;
import com.sytenix.charge.entity.ChargeOfficeSupplyInventoryEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.SvrImportFile;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.pdm.services.TAppProductBarcode;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Has no fields; each method takes everything it needs from the handle and the DataRow it is
 * given.
 */
@Description("导入物品开账资料")
@Component
@LastModified(name = "李明", date = "2023-09-15")
public class SvrChargeInventory implements IService {

    /**
     * Returns import records filtered by whichever keys headIn carries, with state 1. A key that
     * is absent adds no condition, so an empty headIn applies no filter at all.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyInventoryEntity.class,
                (Consumer<SqlWhere>) where -> {
                    // DateRangeType names the column to range over. It is used only when it looks
                    // like a plain identifier: a letter or underscore, then letters, digits or
                    // underscores. Any other value drops the date filter instead of being placed
                    // in the query.
                    if (headIn.hasValue("DateRangeType")
                            && headIn.getString("DateRangeType").matches("[A-Za-z_][A-Za-z0-9_]*")) {
                        where.between(headIn.getString("DateRangeType"), headIn.getFastDate("DateFrom_"),
                                headIn.getFastDate("DateTo_"));
                    }
                    if (headIn.hasValue("AUHCode_")) {
                        where.eq("AUHCode_", headIn.getString("AUHCode_"));
                    }
                    if (headIn.hasValue("BUHCode_")) {
                        where.eq("BUHCode_", headIn.getString("BUHCode_"));
                    }
                    if (headIn.hasValue("WareName_")) {
                        where.like("WareName_", headIn.getString("WareName_"));
                    }
                    // MaxRecord_ caps how many rows the underlying SqlText returns.
                    if (headIn.hasValue("MaxRecord_")) {
                        where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
                    }
                    // The free-text search opens an AND group holding three ORed LIKE tests, on
                    // item name, class name and remark, so the alternatives do not widen the other
                    // filters.
                    if (headIn.hasValue("search_text_")) {
                        where.AND()
                                .like("WareName_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                                .or()
                                .like("ClassName_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                                .or()
                                .like("Remark_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
                    }
                }).dataSet().disableStorage();
        // One BatchCache of staff records serves both name lookups for every row.
        BatchCache<PhrEntity> hr = EntityQuery.findBatch(handle, PhrEntity.class);
        // first() rewinds the cursor before fetch() walks each row. AUName_ and BUName_ are
        // display columns filled from the stored staff codes.
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("AUName_", hr.getOrDefault(PhrEntity::getName_, dataOut.getString("AUHCode_")));
            dataOut.setValue("BUName_", hr.getOrDefault(PhrEntity::getName_, dataOut.getString("BUHCode_")));
        }

        return dataOut.setState(1);
    }

    /**
     * Validates one import record from headIn, inserts it and posts it at once through
     * updateFinal. It returns a one-row DataSet holding the new UID_. A validation failure throws
     * before the insert, and a failure in updateFinal throws before tx.commit, so in either case
     * nothing is committed.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        // 开启事务
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ChargeOfficeSupplyInventoryEntity> many = EntityMany.open(handle,
                    ChargeOfficeSupplyInventoryEntity.class, new String[] {});
            List<ChargeOfficeSupplyInventoryEntity> list = new ArrayList<>();
            ChargeOfficeSupplyInventoryEntity entity = new ChargeOfficeSupplyInventoryEntity();
            // isFPL decides how BUHCode_ is read: as a plate number in that mode, otherwise as the
            // recipient's mobile number.
            boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
            // 赋值
            entity.setClassName_(headIn.getString("ClassName_"));
            entity.setWareName_(headIn.getString("WareName_"));
            entity.setWareSpec_(headIn.getString("WareSpec_"));
            entity.setUnit_(headIn.getString("Unit_"));
            entity.setRemark_(headIn.getString("Remark_"));
            entity.setCWCode_(headIn.getString("CWCode_"));
            if (!headIn.hasValue("Num_")) { // Num_为进库数量，未填写时为0
                entity.setNum_(0.0);
            } else {
                entity.setNum_(headIn.getDouble("Num_"));
            }
            entity.setPrice_(headIn.getDouble("Price_"));
            if (headIn.hasValue("IsSerialNumber_")) {
                entity.setIsSerialNumber_(headIn.getBoolean("IsSerialNumber_"));
            }
            // IsVisible_ defaults to false when absent, whereas IsSerialNumber_ keeps the entity's
            // default.
            if (headIn.hasValue("IsVisible_")) {
                entity.setIsVisible_(headIn.getBoolean("IsVisible_"));
            } else {
                entity.setIsVisible_(false);
            }
            // 进库人和进库供应商
            if (headIn.hasValue("SupName_") && headIn.hasValue("AUHCode_")) {
                // The supplier is matched by short name and the stock-in person by mobile number,
                // and only their codes are stored. If several staff records share one mobile
                // number, the first one is used.
                String supName = headIn.getString("SupName_");
                EntityOne<SupInfoEntity> supInfo = EntityOne.open(handle, SupInfoEntity.class, h -> {
                    h.eq("ShortName_", supName);
                }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("进库供应商 %s 不存在!"), supName)));
                String hCode = EntityMany.open(handle, PhrEntity.class, h -> {
                    h.eq("Mobile_", headIn.getString("AUHCode_"));
                }).isEmptyThrow(
                        () -> new DataValidateException(String.format(Lang.as("该手机号对应%s进库人不存在!"), headIn.getString("AUHCode_"))))
                        .get(0).getCode_();
                entity.setSupCode_(supInfo.get().getCode_());
                entity.setSupName_(supName);
                entity.setAUHCode_(hCode);
                // A missing AUDate_ falls back to the current date; BUDate_ below does the same.
                if (headIn.hasValue("AUDate_")) {
                    entity.setAUDate_(headIn.getDatetime("AUDate_"));
                } else {
                    entity.setAUDate_(new FastDate());
                }
            } else if (headIn.hasValue("SupName_") || headIn.hasValue("AUHCode_")) { // 两者有填其一抛出异常提醒
                throw new DataValidateException(Lang.as("进库供应商、进库人需同时填写，或均不填！"));
            }
            // 领用人和领用日期, BUDate_有BUHCode必填，反之则可以不填
            if (headIn.hasValue("BUDate_") && !headIn.hasValue("BUHCode_")) {
                throw new DataValidateException(String.format(Lang.as("填写领用日期需要填写%s"), isFPL ? Lang.as("车牌号") : Lang.as("领用人手机号")));
            }
            if (headIn.hasValue("BUHCode_")) {
                String hCode = "";
                // In plate mode the plate must exist in p_car_registration for the current corp.
                // The code stored is the plate itself, with backslashes and single quotes doubled
                // before it goes into the SQL text.
                if (isFPL) {
                    var dsB = new MysqlQuery(handle);
                    dsB.add("select car_num_,fleet_num_ from %s", "p_car_registration");
                    dsB.add("where corp_no_='%s' and car_num_='%s'", handle.getCorpNo(),
                            headIn.getString("BUHCode_").replace("\\", "\\\\").replace("'", "''"));
                    dsB.openReadonly();
                    if (dsB.eof())
                        throw new DataValidateException(String.format(Lang.as("该车牌号 %s 不存在!"), headIn.getString("BUHCode_")));
                    hCode = dsB.getString("car_num_");
                } else {
                    hCode = EntityMany.open(handle, PhrEntity.class, h -> {
                        h.eq("Mobile_", headIn.getString("BUHCode_"));
                    }).isEmptyThrow(
                            () -> new DataValidateException(
                                    String.format(Lang.as("该手机号%s对应领用人不存在!"), headIn.getString("BUHCode_"))))
                            .get(0).getCode_();
                }
                // Remark_ is overwritten with DeptCode_ here. updateFinal later matches Remark_
                // against the department Name_, so this value must be a department name.
                if (isFPL) {
                    // 费用车专属将部门名称存入备注
                    entity.setRemark_(headIn.getString("DeptCode_"));
                }
                entity.setBUHCode_(hCode);
                if (headIn.hasValue("BUDate_")) {
                    entity.setBUDate_(headIn.getDatetime("BUDate_"));
                } else {
                    entity.setBUDate_(new FastDate());
                }
                // When Num_ is 0, the issued quantity also becomes the stock-in quantity. For
                // example, Num_ absent with BUNum_ 5 gives Num_ 5 and BUNum_ 5, while Num_ 3 with
                // BUNum_ 5 is rejected. Without BUNum_, the whole of Num_ counts as issued.
                if (headIn.hasValue("BUNum_")) {
                    if (entity.getNum_() == 0) {
                        entity.setNum_(headIn.getDouble("BUNum_"));
                    }
                    if (entity.getNum_() < headIn.getDouble("BUNum_")) {
                        throw new DataValidateException(Lang.as("领用数量不能超出导入的物品数量！"));
                    }
                    entity.setBUNum_(headIn.getDouble("BUNum_"));
                } else {
                    entity.setBUNum_(entity.getNum_());
                }
            }
            list.add(entity);
            many.insert(list);
            // UID_ is read from the inserted row and passed on as the key that updateFinal
            // reopens.
            int uid = many.dataSet().current().getInt("UID_");
            updateFinal(handle, DataRow.of("uid", uid));
            DataSet dataSet = new DataSet();
            dataSet.append();
            dataSet.setValue("UID_", uid);
            tx.commit();
            return dataSet.setState(1);
        }
    }

    /**
     * 导入审核确认操作:<br>
     * 1、修改此物料的分类库存信息，可用数记录修改/新增;<br>
     * 2、生成进库、领用等出入单据及库存记录;<br>
     * 3、回写导入数据对应的单号
     */
    @Permission("acc.data.type")
    @Operators("finish")
    public DataSet updateFinal(IHandle handle, DataRow headIn) throws DataException {
        // 开启事务
        try (Transaction tx = new Transaction(handle)) {
            // One barcode is generated per call and shared by every FC, AU and BU line and by the
            // stock record, so each import record maps to a single ware code.
            String wareCode = TAppProductBarcode.CreateBarcode(handle, 1);
            int uid = headIn.getInt("uid");
            EntityOne<ChargeOfficeSupplyInventoryEntity> entityOne = EntityOne
                    .open(handle, ChargeOfficeSupplyInventoryEntity.class, uid).isEmptyThrow(
                            () -> new DataValidateException(Lang.as("查询不到此记录，修改审核状态失败！")));
            // Whether a stock-in person or a recipient was stored decides which documents are
            // produced. With neither, only the class totals change.
            Boolean isAU = entityOne.dataSet().current().hasValue("AUHCode_");
            Boolean isBU = entityOne.dataSet().current().hasValue("BUHCode_");
            boolean isFPL = DitengCommon.isQFDeviceOperator(handle);
            ChargeOfficeSupplyInventoryEntity inventory = entityOne.get();
            // The class record is keyed by class name plus item name, so records with the same
            // pair add up into one class.
            EntityOne<ChargeOfficeSupplyClassEntity> classEntity = EntityOne
                    .open(handle, ChargeOfficeSupplyClassEntity.class, h -> {
                        h.eq("ClassName_", inventory.getClassName_());
                        h.eq("WareName_", inventory.getWareName_());
                    });
            // A new class gets the next generated class code and the next It_. UseNum_ starts at
            // BUNum_ only when a recipient exists.
            if (classEntity.isEmpty()) {
                String classCode = getNewClassCode(handle);
                classEntity.orElseInsert(item -> {
                    item.setClassCode_(classCode);
                    item.setIt_(getMaxIt(handle));
                    item.setClassName_(inventory.getClassName_());
                    item.setWareName_(inventory.getWareName_());
                    item.setUnit_(inventory.getUnit_());
                    item.setStock_(inventory.getNum_()); // 导入的数量视为进库数量
                    item.setUseNum_(isBU ? inventory.getBUNum_() : 0);
                    item.setDisable_(false);
                    item.setIsSerialNumber_(inventory.getIsSerialNumber_());
                    item.setIsVisible_(inventory.getIsVisible_());
                    if (!Utils.isEmpty(inventory.getRemark_())) {
                        item.setRemark_(inventory.getRemark_());
                    }
                    item.setCWCode_(inventory.getCWCode_());
                });
            } else {
                // Stock_ grows by Num_ whether or not a stock-in person exists. clearImportData
                // reverses this either through the AU lines or, when there are none, through the
                // BU lines plus the unissued remainder.
                classEntity.update(item -> {
                    item.setStock_(item.getStock_() + inventory.getNum_());
                    // 如果有领用，累加领用数量
                    if (isBU) {
                        item.setUseNum_(item.getUseNum_() + inventory.getBUNum_());
                    }
                });
            }
            String deptCode = "";
            // The FC and AU pair is written only when there is a stock-in person and Num_ is not
            // zero. The deptCode taken from that person may later be replaced by the recipient's
            // department.
            if (isAU && inventory.getNum_() != 0) { // 如果有进库 fc入库单 au出库单
                String FCtbNo = BuildTBNo.CreateOfTB(handle, TBType.FC);
                String AUtbNo = BuildTBNo.CreateOfTB(handle, TBType.AU);
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, inventory.getAUHCode_()).orElseThrow(() -> new DataValidateException(Lang.as("员工代码不存在！"))).getDeptCode_();
                // deptCode1 is an effectively final copy so that the insert lambdas can capture
                // it.
                String deptCode1 = deptCode;

                // 进库逻辑 auhcode->user_code
                // 1.fc单据
                EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, FCtbNo)
                        .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("单号%s已经存在请重新尝试！"), FCtbNo)))
                        .orElseInsert(item -> {
                            item.setTB_(TBType.FC.name());
                            item.setTBNo_(FCtbNo);
                            item.setTBDate_(inventory.getAUDate_());
                            item.setPayType_(1); // 默认现结
                            item.setSupCode_(inventory.getSupCode_());
                            item.setSupName_(inventory.getSupName_());
                            item.setDeptCode_(deptCode1);
                            item.setHCode_(inventory.getAUHCode_());
                            item.setType_(0);
                            item.setStatus_(1);
                            item.setFinal_(true);
                            item.setTOriAmount_(inventory.getNum_() * inventory.getPrice_());
                        });
                // 2.fc body
                EntityMany<ChargeOfficeSupplyBEntity> fc = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class,
                        FCtbNo);
                List<ChargeOfficeSupplyBEntity> fcList = new ArrayList<>();
                // Serial-numbered items get one line per unit with quantity 1; other items get a
                // single line with the full quantity. For example, Num_ 3 with serial numbers
                // gives lines It_ 1 to 3, each with Num_ 1, while without serial numbers it gives
                // one line of 3.
                double num = inventory.getIsSerialNumber_() ? 1 : inventory.getNum_();
                for (int i = 0; i < (inventory.getIsSerialNumber_() ? inventory.getNum_() : 1); i++) {
                    ChargeOfficeSupplyBEntity fcEntity = new ChargeOfficeSupplyBEntity();
                    fcEntity.setTBNo_(FCtbNo);
                    fcEntity.setIt_(i + 1);
                    fcEntity.setClassCode_(classEntity.get().getClassCode_());
                    fcEntity.setWareCode_(wareCode);
                    fcEntity.setWareSpec_(inventory.getWareSpec_());
                    fcEntity.setUnit_(inventory.getUnit_());
                    fcEntity.setNum_(num);
                    fcEntity.setPrice_(inventory.getPrice_());
                    fcEntity.setOriAmount_(num * fcEntity.getPrice_());
                    fcEntity.setFinal_(true);
                    fcEntity.setInNum_(num);
                    fcEntity.setCWCode_(inventory.getCWCode_());
                    fcList.add(fcEntity);
                }
                fc.insert(fcList);

                // 3.au单据
                EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, AUtbNo)
                        .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("单号%s已经存在请重新尝试！"), AUtbNo)))
                        .orElseInsert(item -> {
                            item.setTB_(TBType.AU.name());
                            item.setTBNo_(AUtbNo);
                            item.setTBDate_(inventory.getAUDate_());
                            item.setPayType_(1); // 默认现结
                            item.setSupCode_(inventory.getSupCode_());
                            item.setSupName_(inventory.getSupName_());
                            item.setDeptCode_(deptCode1);
                            item.setHCode_(inventory.getAUHCode_());
                            item.setType_(0);
                            item.setStatus_(1);
                            item.setFinal_(true);
                            item.setTOriAmount_(inventory.getNum_() * inventory.getPrice_());
                        });
                EntityMany<ChargeOfficeSupplyBEntity> au = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class,
                        AUtbNo);
                List<ChargeOfficeSupplyBEntity> auList = new ArrayList<>();
                // AU lines reuse num and the same loop bound as the FC lines, so FCIt_ i + 1
                // points at the FC line in the same position. clearImportData follows FCNo_ from
                // these lines to delete the FC documents.
                for (int i = 0; i < (inventory.getIsSerialNumber_() ? inventory.getNum_() : 1); i++) {
                    ChargeOfficeSupplyBEntity auEntity = new ChargeOfficeSupplyBEntity();
                    auEntity.setTBNo_(AUtbNo);
                    auEntity.setIt_(i + 1);
                    auEntity.setClassCode_(classEntity.get().getClassCode_());
                    auEntity.setWareCode_(wareCode);
                    auEntity.setWareSpec_(inventory.getWareSpec_());
                    auEntity.setUnit_(inventory.getUnit_());
                    auEntity.setNum_(num);
                    auEntity.setPrice_(inventory.getPrice_());
                    auEntity.setOriAmount_(num * auEntity.getPrice_());
                    auEntity.setFinal_(true);
                    auEntity.setFCIt_(i + 1);
                    auEntity.setFCNo_(FCtbNo);
                    auEntity.setCWCode_(inventory.getCWCode_());
                    auList.add(auEntity);
                }
                au.insert(auList);
                // 4.修改导入数据中导入对应数据的主表单号
                entityOne.update(item -> {
                    item.setAUNo_(AUtbNo);
                });
            }
            // The BU issue is written only when there is a recipient and BUNum_ is not zero,
            // whether or not an FC/AU pair was made.
            if (isBU && inventory.getBUNum_() != 0) { // 如果有领用，bu出库单
                String tbNo = BuildTBNo.CreateOfTB(handle, TBType.BU);

                // In plate mode, the department name that append saved in Remark_ is matched
                // against DeptEntity Name_, taking the first match. Otherwise the recipient's
                // staff record supplies the department.
                if (isFPL) { // 特殊业务的部门名称存于备注中，需据此获取对应部门代码
                    deptCode = EntityMany.open(handle, DeptEntity.class, h -> {
                        h.eq("Name_", inventory.getRemark_());
                    }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("部门 %s 不存在！"), inventory.getRemark_())))
                            .get(0).getCode_();
                } else {
                    deptCode = EntityQuery.findOne(handle, PhrEntity.class, inventory.getBUHCode_()).orElseThrow(() -> new DataValidateException(Lang.as("员工代码不存在！"))).getDeptCode_();
                }
                String deptCode1 = deptCode;
                // 1.bu单据
                EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                        .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("单号%s已经存在请重新尝试"), tbNo))).orElseInsert(item -> {
                            item.setTB_(TBType.BU.name());
                            item.setTBNo_(tbNo);
                            item.setTBDate_(inventory.getBUDate_());
                            item.setType_(0);
                            item.setStatus_(1);
                            item.setDeptCode_(deptCode1);
                            if (isFPL) {
                                // 领用人为车辆车牌号，存入对应字段
                                item.setTransferCode_(inventory.getBUHCode_());
                            } else {
                                item.setHCode_(inventory.getBUHCode_());
                            }
                            item.setFinal_(true);
                            item.setTOriAmount_(inventory.getBUNum_() * inventory.getPrice_());
                        });
                // 2.bu body
                EntityMany<ChargeOfficeSupplyBEntity> bu = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class,
                        tbNo);
                List<ChargeOfficeSupplyBEntity> buList = new ArrayList<>();
                // Lines are split by the same serial rule as the FC lines, but using BUNum_.
                double buNum = inventory.getIsSerialNumber_() ? 1 : inventory.getBUNum_();
                for (int i = 0; i < (inventory.getIsSerialNumber_() ? inventory.getBUNum_() : 1); i++) {
                    ChargeOfficeSupplyBEntity buEntity = new ChargeOfficeSupplyBEntity();
                    buEntity.setTBNo_(tbNo);
                    buEntity.setIt_(i + 1);
                    buEntity.setClassCode_(classEntity.get().getClassCode_());
                    buEntity.setWareCode_(wareCode);
                    buEntity.setWareSpec_(inventory.getWareSpec_());
                    buEntity.setUnit_(inventory.getUnit_());
                    buEntity.setNum_(buNum);
                    buEntity.setPrice_(inventory.getPrice_());
                    buEntity.setOriAmount_(buNum * buEntity.getPrice_());
                    buEntity.setFinal_(true);
                    buEntity.setCWCode_(inventory.getCWCode_());
                    buList.add(buEntity);
                }
                bu.insert(buList);
                // 3.修改导入数据中导入对应数据的主表单号
                entityOne.update(item -> {
                    item.setBUNo_(tbNo);
                });
            }
            // 写入库存记录
            if ((isAU || isBU) && inventory.getNum_() != 0) {
                String deptCode1 = deptCode;
                EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode, inventory.getCWCode_()).orElseInsert(item -> {
                    item.setClassCode_(classEntity.get().getClassCode_());
                    item.setWareCode_(wareCode);
                    item.setWareSpec_(inventory.getWareSpec_());
                    item.setUnit_(inventory.getUnit_());
                    item.setDeptCode_(deptCode1);
                    item.setHCode_(isBU ? inventory.getBUHCode_() : inventory.getAUHCode_());
                    item.setPrice_(inventory.getPrice_());
                    item.setInDate_(inventory.getAUDate_());
                    item.setScrapDate_(null);
                    item.setCWCode_(inventory.getCWCode_());
                    if (isBU) {
                        item.setStock_(inventory.getNum_() - inventory.getBUNum_());
                        item.setOutDate_(inventory.getBUDate_());
                    } else {
                        item.setStock_(inventory.getNum_());
                    }
                });
            }
            tx.commit();
        }
        // Reached only after tx.commit; any failure above throws instead of returning.
        return new DataSet().setState(1);
    }

    /**
     * Builds the next class code as the prefix 101 plus a four-digit counter. It finds this corp's
     * highest seven-character code containing 101, parses its tail as the counter and adds one; a
     * tail that is not a number counts as 1000. With no such code, the counter starts at 1000, so
     * the first code is 1011001.
     */
    private String getNewClassCode(IHandle handle) throws DataValidateException {
        String pCode = "101";
        int maxCode = 1000;
        String str = "";
        int aLen = pCode.length();
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(ClassCode_) as MaxCode_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s' and ClassCode_ like '%%%s%%' and length(ClassCode_)=%d", handle.getCorpNo(), pCode,
                aLen + 4);
        DataSet cdsTmp = EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql).dataSet().disableStorage();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            maxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 3, 4), 1000);
        }
        // At 9999 no higher four-digit suffix is left, so generation stops.
        if (maxCode >= 9999) {
            throw new DataValidateException(Lang.as("物品编码太多，生成失败！"));
        }
        String code = pCode + Utils.intToStr(maxCode + 1);
        if (code.length() > 20) {
            throw new DataValidateException(Lang.as("物品编码长度超过20位，生成失败！"));
        }
        return code;
    }

    // 取最大It_加1
    private int getMaxIt(IHandle handle) {
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(It_) as It_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s'", handle.getCorpNo());
        return EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql).dataSet().getInt("It_") + 1;
    }

    /**
     * Undoes an imported file. It finds the import records linked to fileId and menuCode, reverses
     * their effect on class totals, deletes their stock records and FC, AU and BU documents, then
     * deletes the records themselves. Throws DataQueryException when the file has no linked
     * records or none of them still exist.
     */
    @Description("清除导入数据")
    @DataValidates({@DataValidate(value = "fileId", name = "文件ID"), @DataValidate(value = "menuCode", name = "菜单代码")})
    public DataSet clearImportData(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String fileId = headIn.getString("fileId");
        String menuCode = headIn.getString("menuCode");
        List<Integer> uidList = SvrImportFile.getAssociateDataUidList(handle, fileId, menuCode);
        if (Utils.isEmpty(uidList))
            throw new DataQueryException(Lang.as("清除导入数据失败，未找到对应的数据记录！"));

        EntityMany<ChargeOfficeSupplyInventoryEntity> many = EntityMany.open(handle, ChargeOfficeSupplyInventoryEntity.class, h -> {
            h.in("UID_", uidList);
        });
        DataSet data = many.dataSet();
        if (many.isEmpty())
            throw new DataQueryException(Lang.as("清除导入数据失败，未找到对应的数据记录！"));

        // Records that produced no AU or BU document add no numbers here, and for them only the
        // import record is deleted.
        List<String> tbNoList = new ArrayList<>();
        for (ChargeOfficeSupplyInventoryEntity item : many) {
            if (!Utils.isEmpty(item.getAUNo_())) tbNoList.add(item.getAUNo_());
            if (!Utils.isEmpty(item.getBUNo_())) tbNoList.add(item.getBUNo_());
        }
        if (!Utils.isEmpty(tbNoList)) {
            EntityMany<ChargeOfficeSupplyHEntity> headMany = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, h -> {
                h.in("TBNo_", tbNoList);
            });
            EntityMany<ChargeOfficeSupplyBEntity> bodyMany = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, h -> {
                h.in("TBNo_", tbNoList);
            });
            // Class codes and ware codes are taken from the document lines and deduplicated, so
            // only the affected class and stock records are loaded.
            List<String> classList = bodyMany.stream().map(ChargeOfficeSupplyBEntity::getClassCode_).distinct().collect(Collectors.toList());
            EntityMany<ChargeOfficeSupplyClassEntity> entityClass = null;
            if (!Utils.isEmpty(tbNoList)) {
                entityClass = EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, h -> {
                    h.in("ClassCode_", classList);
                });
            }
            List<String> wareCodeList = bodyMany.stream().map(ChargeOfficeSupplyBEntity::getWareCode_).distinct().collect(Collectors.toList());
            EntityMany<ChargeOfficeSupplyInfoEntity> entityinfo = null;
            if (!Utils.isEmpty(wareCodeList)) {
                entityinfo = EntityMany.open(handle, ChargeOfficeSupplyInfoEntity.class, h -> {
                    h.in("WareCode_", wareCodeList);
                });
            }
            List<ChargeOfficeSupplyInfoEntity> infoList = new ArrayList<>();
            List<String> buDoneList = new ArrayList<>();
            // Only final lines change class totals. updateAll visits every loaded class, and the
            // code check limits each change to the line's own class.
            for (ChargeOfficeSupplyBEntity body : bodyMany) {
                if (body.getFinal_() && entityClass != null && entityClass.isPresent()) {
                    entityClass.updateAll(item -> {
                        if (body.getClassCode_().equals(item.getClassCode_())) {
                            // An AU line subtracts its quantity from Stock_. The AU lines of one
                            // record add up to Num_, which undoes the stock that updateFinal
                            // added.
                            if (body.getTBNo_().startsWith(TBType.AU.name())) {
                                item.setStock_(item.getStock_() - body.getNum_());
                            } else {
                                // 领用单：无进库单时扣减库存，并扣减领用数量
                                if (data.locate("BUNo_", body.getTBNo_()) && Utils.isEmpty(data.getString("AUNo_"))) {
                                    item.setStock_(item.getStock_() - body.getNum_());
                                    if (!buDoneList.contains(body.getTBNo_())) {
                                        buDoneList.add(body.getTBNo_());
                                        item.setStock_(item.getStock_() - (data.getDouble("Num_") - data.getDouble("BUNum_")));
                                    }
                                }
                                // UseNum_ drops by every BU line, whether or not stock was
                                // reduced.
                                item.setUseNum_(item.getUseNum_() - body.getNum_());
                            }
                        }
                    });
                }
                // Stock records are matched on both ware code and warehouse code, and each line of
                // a record adds the same stock record again.
                if (entityinfo != null && entityinfo.isPresent()) {
                    List<ChargeOfficeSupplyInfoEntity> info = entityinfo.stream().filter(f -> f.getWareCode_().equals(body.getWareCode_()) && f.getCWCode_().equals(body.getCWCode_())).collect(Collectors.toList());
                    infoList.addAll(info);
                }
            }
            // 去重
            infoList = infoList.stream().collect(
                    Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(p -> p.getWareCode_() + p.getCWCode_()))), ArrayList::new));
            // The TreeSet keyed on ware code plus warehouse code keeps one stock record per pair
            // before deleteAll.
            if (entityinfo != null) {
                entityinfo.deleteAll(infoList);
            }
            // FC numbers are not kept on the import record, so they are recovered from the FCNo_
            // of the AU lines.
            List<String> FCNoList = bodyMany.stream().filter(f -> f.getTBNo_().startsWith(TBType.AU.name())).map(ChargeOfficeSupplyBEntity::getFCNo_).distinct().collect(Collectors.toList());
            if (!Utils.isEmpty(FCNoList)) {
                EntityMany<ChargeOfficeSupplyHEntity> fcHeadMany = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, h -> {
                    h.in("TBNo_", FCNoList);
                });
                EntityMany<ChargeOfficeSupplyBEntity> fcBodyMany = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, h -> {
                    h.in("TBNo_", FCNoList);
                });
                // FC documents go first, then the AU and BU documents, and the import records
                // last.
                fcHeadMany.deleteAll();
                fcBodyMany.deleteAll();
            }
            headMany.deleteAll();
            bodyMany.deleteAll();
        }
        // The import records loaded at the start are deleted whether or not they had documents.
        many.deleteAll();
        return new DataSet().setState(1);
    }

    /**
     * Runs only when the class is launched directly, and takes no part in the service methods.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeInventory.class);
    }
}
