/*
 * Manages the user's expense-report photo album, where each photo is an attachment link under key1
 * "charge_camera" owned by the calling user. The link's key2 holds the expense category code,
 * data2 the report number and data3 the remark. The search method groups the caller's photos by
 * category, and chargeAlcategory lists the photos of one category. The append and scanImageUpload
 * methods first check that the file id has no link yet and then add one with an empty data2. The
 * delete method removes a photo only while it is unprocessed. Every method here counts a photo as
 * processed exactly when data2_ is non-empty.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Permission;

import com.sytenix.charge.entity.ChargeTypeEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.services.MyOss;

/**
 * 报账相册栏数据处理
 */

@Component
@Scope("prototype")
public class SvrChargeCamera implements IService {

    /**
     * Used only by chargeAlcategory, to put the caller's display name on each row.
     */
    @Autowired
    private UserList userList;

    /**
     * The constant names are written as the result_ text by chargeAlcategory and are read back
     * from requests through getEnum, so renaming them changes the service's input and output
     * values.
     */
    public static enum ResultEnum {
        未处理, 已处理;
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeCamera.class);
    }

    //查询
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataSet = new DataSet();
        // Loads every charge type so that each category code can be turned into a name without a
        // query per group.
        EntityMany<ChargeTypeEntity> chargeMany = EntityMany.open(handle, ChargeTypeEntity.class);
        Map<String, String> chargeMap = new HashMap<>();
        if (chargeMany.isPresent()) {
            // Collectors.toMap throws IllegalStateException when two entities share a code. If no
            // types exist, the map stays empty and every group is named 未分类.
            chargeMap = chargeMany.stream().collect(Collectors.toMap(ChargeTypeEntity::getCode_, ChargeTypeEntity::getName_));
        }
        //读取附件
        MyOss myOss = new MyOss(handle);
        String key1 = "charge_camera";
        String key2 = null;
        // With no expenseCode in the request, key2 is passed as null; otherwise only that category
        // is requested.
        if(headIn.hasValue("expenseCode"))
            key2 = headIn.getString("expenseCode");
        DataSet dataOut = myOss.getFileLinkList(null, handle.getUserCode(), key1, key2);
        //按费用大类分组
        Map<String, List<DataRow>> ccMap = dataOut.records().stream().collect(Collectors.groupingBy(x -> x.getString("key2_")));
        for (Map.Entry<String, List<DataRow>> entry : ccMap.entrySet()) {
            String key = entry.getKey();
            DataRow data = new DataRow();
            //根据费用大类查名称
            String name = chargeMap.get(key);
            data.setValue("category_", key);
            if (name != null)
                data.setValue("name_", name);
            else
                data.setValue("name_", Lang.as("未分类"));
            // For example, a group whose data2_ values are "ER1", "" and "" gives processed 1 and
            // untreated 2.
            Integer processed = 0;//已处理
            Integer untreated = 0;//未处理
            Datetime oldTime = null;
            String path = "";
            for (DataRow item : entry.getValue()) {
                //已处理：data2_不为空   未处理：data2_为空
                if (!Utils.isEmpty(item.getString("data2_")))
                    processed++;
                else
                    untreated++;
                // The first row seeds the newest time and path. A later row replaces them only
                // when its time is strictly later, so on a tie the earlier row wins.
                if (oldTime == null) {
                    oldTime = item.getDatetime("create_time_");
                    path = item.getString("file_id_");
                    continue;
                }
                //获取当前时间最新的
                Datetime newTime = item.getDatetime("create_time_");
                if (newTime.after(oldTime)) {
                    oldTime = newTime;
                    path = item.getString("file_id_");
                }
            }
            data.setValue("processed_", processed);
            data.setValue("untreated_", untreated);
            // The album cover for the category is the URL of its newest photo.
            data.setValue("origin_path_", myOss.getUrl(path, null).get());
            // append opens an empty record, and copyRecord then fills it with the fields built in
            // data.
            dataSet.append();
            dataSet.copyRecord(data);

        }
        // With no photos the result is an empty set, still with state 1.
        return dataSet.setState(1);
    }

    //根据费用代码查询
    public DataSet chargeAlcategory(IHandle handle, DataRow headIn) throws DataValidateException {
        // Looks up the type by expenseCode. If none is found, the code is kept and the name falls
        // back to 未分类. An empty code matches key2 "", which scanImageUpload stores, so scanned
        // photos are listed here.
        EntityOne<ChargeTypeEntity> chargeMany = EntityOne.open(handle, ChargeTypeEntity.class, where -> where.eq("Code_", headIn.getString("expenseCode")));
        String code;
        String name;
        if (chargeMany.isPresent()) {
            code = headIn.getString("expenseCode");
            name = chargeMany.get().getName_();
        } else {
            code = headIn.getString("expenseCode");
            name = Lang.as("未分类");
        }
        DataSet dataSet = new DataSet();
        MyOss myOss = new MyOss(handle);
        String key1 = "charge_camera";
        String key2 = code;
        // Only the caller's photos in this category are listed, so user_name_ is the same on every
        // row.
        DataSet dataOut = myOss.getFileLinkList(null, handle.getUserCode(), key1, key2);
        while (dataOut.fetch()) {
            //已处理：data2_不为空   未处理：data2_为空
            ResultEnum result = Utils.isEmpty(dataOut.getString("data2_")) ? ResultEnum.未处理 : ResultEnum.已处理;
            // When result_ is given, rows whose derived status differs are skipped before they are
            // appended.
            if (headIn.hasValue("result_") && headIn.getEnum("result_", ResultEnum.class) != result)
                continue;
            dataSet.append();
            dataSet.setValue("code_", dataOut.getString("file_id_"));
            dataSet.setValue("name_", name);
            dataSet.setValue("result_", result.name());
            dataSet.setValue("user_name_", userList.getName(handle.getUserCode()));
            dataSet.setValue("remark_", dataOut.getString("data3_"));
            dataSet.setValue("time_", dataOut.getDatetime("create_time_"));
            dataSet.setValue("ERNo_", dataOut.getString("data2_"));
            dataSet.setValue("origin_path_", myOss.getUrl(dataOut.getString("file_id_"), null).get());
            //文本查询
            if (headIn.hasValue("search_text_"))
                if (!(code.contains(headIn.getString("search_text_")) || name.contains(headIn.getString("search_text_"))))
                    dataSet.delete();
        }

        return dataSet.setState(1);
    }

    /**
     * 报账相册-新增
     *
     * @param handle  参数
     * @param headIn  code: 图片编号
     *                expenseCode: 费用代码
     *                remark: 备注
     * @return 是否新增成功
     * @throws DataValidateException 图片已存在时抛出
     */
    @Description("新增")
    public boolean append(IHandle handle, DataRow headIn)
            throws DataValidateException, WorkingException {
        //从附件表获取
        String code = headIn.getString("code");

        MyOss myOss = new MyOss(handle);
        // The duplicate check uses the file id and the user only, so a file already linked under
        // any category is rejected.
        DataSet dataOut = myOss.getFileLinkList(code, handle.getUserCode(), "charge_camera", null);
        if (!dataOut.eof())
            throw new DataValidateException(Lang.as("文件图片已存在，不允许重复新增！"));//不允许重复新增

        return myOss.appendLink(code, handle.getUserCode(), link -> {
            //保存charge_camera的数据方法
            link.key1("charge_camera");
            link.key2(headIn.getString("expenseCode"));
            // An empty report number marks the new photo as unprocessed.
            link.data2("");//单号
            link.data3(headIn.getString("remark"));//备注
        });
    }

    //删除
    public boolean delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("code");
        DataValidateException.stopRun(Lang.as("相册代码不允许为空！"), Utils.isEmpty(code));

        MyOss myOss = new MyOss(handle);
        DataSet dataOut = myOss.getFileLinkList(code, handle.getUserCode(), "charge_camera", null);

        // The status below is read from the first matching link.
        DataValidateException.stopRun(Lang.as("根据相册代码未查询到对应的相册！"), dataOut.eof());
        //只能删除未处理的
        ResultEnum result = Utils.isEmpty(dataOut.getString("data2_")) ? ResultEnum.未处理 : ResultEnum.已处理;
        DataValidateException.stopRun(Lang.as("该相片已被处理，无法被删除！"), result == ResultEnum.已处理);
        myOss.deleteLink(code, handle.getUserCode(), link -> {
            // key2 is taken from the request's expenseCode, not from the link that was found.
            link.key1("charge_camera").key2(headIn.getString("expenseCode"));
        });
        return true;
    }

    /**
     * 扫码上传图片
     *
     * @param handle  参数
     * @param headIn  file_id_: 图片编号
     * @return 含 file_id_ 的数据集
     * @throws DataValidateException
     */
    @DataValidate(value = "file_id_", message = "图片代码不允许为空！")
    @Permission("guest")
    public DataSet scanImageUpload(IHandle handle, DataRow headIn) throws DataValidateException {
        //通过传输过来的fileId获取附件
        String id = headIn.getString("file_id_");
        MyOss myOss = new MyOss(handle);
        // Same duplicate check as append. A duplicate here returns a message with the state left
        // unset instead of throwing.
        DataSet dataOut = myOss.getFileLinkList(id, handle.getUserCode(), "charge_camera", null);
        DataSet data = new DataSet();
        if (!dataOut.eof())
            return data.setMessage(Lang.as("文件图片已存在，不允许重复新增！"));
        myOss.appendLink(id, handle.getUserCode(), link -> {
            //保存charge_camera的数据方法
            link.key1("charge_camera");
            // An empty category puts scanned photos in the uncategorised group that search names
            // 未分类.
            link.key2("");
            link.data2("");
            link.data3("");
        });
        // Echoes the file id back so the caller can confirm which photo was linked.
        data.head().setValue("file_id_", id);
        return data.setState(1);
    }

}
