/*
 * Builds a management list of charge_camera photo links. It reads the links for the caller's user
 * code and filters them in memory by employee, status, search text and file id. Category codes are
 * turned into names through a batch cache. When a file id filter is given, rows with no stored
 * image info get OCR text, which is also saved back to their link so later searches skip the OCR
 * step. Status is derived from data2_ exactly as SvrChargeCamera does it.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.charge.api.ChargeOcrData;
import com.sytenix.charge.entity.ChargeTypeEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.services.FileLink;
import site.diteng.common.my.services.MyOss;

/** 
 * 报账图像管理(SvrChargeImageManage)
 */
@Component
public class SvrChargeImageManage implements IService {

	/**
	 * Turns the key0_ employee code of each link into a display name, which the text filter also
	 * matches.
	 */
	@Autowired
	private UserList userList;

	/** 
	 * 根据条件，执行搜索功能
	 * @param handle			安全检查
	 * @param headIn
	 * 		  user_code_		查询员工编号
	 * 		  result_			查询类型/未处理+已处理（result_为空时查询全部）
	 * 		  search_text_		搜索内容（可匹配员工编号、员工名称）
	 * 		  code			  	图片编号
	 * @return 数据集，字段如下
	 * 		   code		    	图片编号	
	 * 		   user_code_	    员工编号
	 * 		   user_name_	    员工名称
	 * 		   origin_path_	    图片地址
	 * 		   info_    	    图片信息
	 * 		   ExpenseCode_	    费用代码
	 * 		   ExpenseName_	    费用名称
	 * 		   ERNo_			报账单号
	 * 		   result_			处理状态/未处理+已处理
	 * 	       remark_			备注
	 * @throws DataValidateException
	 * @throws WorkingException 
	 */
	public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
		//读取附件数据
		MyOss myOss = new MyOss(handle);
		DataSet dataOut = myOss.getFileLinkList(null, handle.getUserCode(), "charge_camera", null);

		//将数据集赋予新的格式
		DataSet dataSet = new DataSet();
		// Batch cache of charge types, used to look up ExpenseName_ from each row's code.
		BatchCache<ChargeTypeEntity> typeBatch = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
		String code = headIn.getString("code"); 

		while (dataOut.fetch()) {
			String userCode = dataOut.getString("key0_");//获取员工工号
			String userName = userList.getName(userCode);//根据员工工号获取员工名称
			SvrChargeCamera.ResultEnum result = Utils.isEmpty(dataOut.getString("data2_"))
					? SvrChargeCamera.ResultEnum.未处理 : SvrChargeCamera.ResultEnum.已处理;
			String fielId = dataOut.getString("file_id_");//获取图片编号
			// Each flag set to true excludes the row. For example, result_ 已处理 with an empty
			// data2_ makes bool2 true and skips the row. The file id filter in bool4 is a
			// substring match, not an exact one.
			boolean bool1 = headIn.hasValue("user_code_") && !userCode.equals(headIn.getString("user_code_")); //根据员工编号查询
			boolean bool2 = headIn.hasValue("result_") && result != headIn.getEnum("result_", SvrChargeCamera.ResultEnum.class);//根据处理状态
			boolean bool3 = headIn.hasValue("search_text_") && !userCode.contains(headIn.getString("search_text_")) && !userName.contains(headIn.getString("search_text_"));//根据搜索内容
			boolean bool4 = Utils.isNotEmpty(code) && !fielId.contains(code);//若没有code则bool4为false
			if (bool1 || bool2 || bool3 || bool4)
				continue;
			dataSet.append();
			dataSet.setValue("code", fielId);//图片代码
			dataSet.setValue("user_code_", userCode);//用户代码
			dataSet.setValue("user_name_", userName);//用户名称
			dataSet.setValue("origin_path_", myOss.getUrl(fielId, null).get());//图片路径
			dataSet.setValue("ExpenseCode_", dataOut.getString("key2_"));//费用代码
			dataSet.setValue("ExpenseName_",
					typeBatch.getOrDefault(ChargeTypeEntity::getName_, dataSet.getString("ExpenseCode_")));//费用名称
			dataSet.setValue("info_", dataOut.getString("data1_"));//图片信息
			dataSet.setValue("ERNo_", dataOut.getString("data2_"));//报账单号

			// OCR runs only when a file id filter is present and data1_ is empty. Storing the
			// result in data1 keeps repeated searches from running OCR again. The update targets
			// the link by the caller's user code and the row's key2_.
			if (Utils.isNotEmpty(code) && Utils.isEmpty(dataOut.getString("data1_"))) {
				//OCR识别图片生成需要数据
				String info = ChargeOcrData.getOcrInfo(handle, fielId);
				dataSet.setValue("info_", info);
				//将识别的信息保存到附件记录
				FileLink fileLink = new FileLink();
				fileLink.data1(info);
				myOss.updateLink(fielId, handle.getUserCode(),
						link -> link.key1("charge_camera").key2(dataOut.getString("key2_")), fileLink);
			}
			
			
			// The enum itself is stored here, not its name as in SvrChargeCamera.chargeAlcategory.
			dataSet.setValue("result_", result);//处理状态
			dataSet.setValue("remark_", dataOut.getString("data3_"));//备注
			
		}

		return dataSet.setOk();
	}


	

}
