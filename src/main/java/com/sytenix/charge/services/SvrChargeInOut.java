/*
 * Queries finalised office-supply movement lines for the caller's corporation by joining the
 * document header (h), body (b) and supply class (w) tables. Opening-balance documents are
 * excluded, and optional filters apply for date, type, department, warehouse, text and handler.
 * Visibility is limited to classes flagged visible, or classes permitted for the user's own
 * department or for departments linked to the user. Each result row then gets a department name, a
 * handler name, and a type label derived from TB_.
 */
package com.sytenix.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.DeptUserPermissionEntity;
import site.diteng.common.person.entity.PhrEntity;

@Description("物品进出查询")
@Component
public class SvrChargeInOut implements IService {

	/**
	 * Supplies the caller's department code for the visibility check.
	 */
	@Autowired
	private UserList userList;

	public static void main(String[] args) {
		ServiceSign.buildSourceCode(SvrChargeInOut.class);
	}

	// 查询
	public DataSet search(IHandle handle, DataRow headIn) {
		BuildQuery f = new BuildQuery(handle);
		f.byField("h.CorpNo_", handle.getCorpNo());
		// Opening-balance (FC) documents are left out of every result.
		f.byParam(String.format("h.TB_<>'%s'", TBType.FC.name()));// 剔除期初录入数据
		// The range is applied only when TBDate_From is present, and it also reads TBDate_To.
		if (headIn.hasValue("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

		if (headIn.hasValue("TB_"))
			f.byField("h.TB_", headIn.getString("TB_"));
		if (headIn.hasValue("DeptCode_"))// 部门
			f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
		if (headIn.hasValue("CWCode_")) // 仓库
			f.byField("b.CWCode_", headIn.getString("CWCode_"));
		if (headIn.hasValue("SearchText_"))// 规格代码、物品名称、物品编号、单据编号、供应商、备注
			f.byLink(new String[] { "b.WareSpec_", "w.WareName_", "b.WareCode_", "h.TBNo_", "h.SupName_", "h.Remark_",
					"b.Remark_" }, headIn.getString("SearchText_"));
		if (headIn.hasValue("HCode_"))// 领用人模糊查询
			f.byLink(new String[] { "h.HCode_" }, headIn.getString("HCode_"));
		// Only documents with Final_ true are returned.
		f.byField("h.Final_", true);

		// 可见性控制
		String userDeptCode = userList.get(handle.getUserCode()).map(UserInfoEntity::getDeptCode_).orElse("");
		// Builds a quoted list where every entry ends with a comma. For example, own department
		// D01 and linked D02 give "'D01','D02',", and the trailing comma is cut off below to give
		// "'D01','D02'".
		StringBuilder stringBuilder = new StringBuilder("");
		if (!Utils.isEmpty(userDeptCode)) {
			stringBuilder.append("'");
			stringBuilder.append(userDeptCode);
			stringBuilder.append("'");
			stringBuilder.append(",");
		}

		EntityMany<DeptUserPermissionEntity> manyDept = EntityMany.open(handle, DeptUserPermissionEntity.class, handle.getUserCode());

		DataSet dataOutDept = manyDept.dataSet();

		dataOutDept.first();

		while (dataOutDept.fetch()) {
			stringBuilder.append("'");
			stringBuilder.append(dataOutDept.getString("LinkDeptCode_"));
			stringBuilder.append("'");
			stringBuilder.append(",");
		}

		// The list is empty only when the user has no department and no linked departments. In
		// that case only visible classes are shown.
		if (Utils.isEmpty(stringBuilder.toString())) {
			f.byParam("w.IsVisible_ = 1");
		} else {
			String dept = stringBuilder.substring(0, stringBuilder.length() - 1);
			// A class also passes when a permission row for one of the listed departments names
			// it. The corporation number is placed into the SQL text without quotes.
			f.byParam(String.format(
					"w.IsVisible_ = 1 or exists(select * from %s where CorpNo_=%s and DeptCode_ in (%s) and ClassCode_=b.ClassCode_)",
					"t_office_supply_permission", handle.getCorpNo(), dept));
		}

		f.add("select h.TBNo_,h.TB_,h.TBDate_,h.DeptCode_,h.HCode_,b.It_,w.WareName_,b.WareSpec_,");
		f.add("b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_,b.CWCode_");
		f.add("from %s h", "t_office_supply_h");
		f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
		f.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.ClassCode_=b.ClassCode_", "t_office_supply_class");
		// Ordering by date, then update time, then document number keeps lines of one document
		// together in time order.
		f.setOrderText("order by h.TBDate_,h.UpdateDate_,h.TBNo_");

		MysqlQuery ds = f.openReadonly();

		// Batch caches resolve department and handler names per row without a separate query for
		// each row.
		BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(handle, DeptEntity.class);
		BatchCache<PhrEntity> hrQuery = EntityQuery.findBatch(handle, PhrEntity.class);

		DataSet dataOut = new DataSet();
		while (ds.fetch()) {
			dataOut.append();
			dataOut.setValue("TBNo_", ds.getString("TBNo_"));
			dataOut.setValue("It_", ds.getString("It_"));
			dataOut.setValue("TBDate_", ds.getString("TBDate_"));
			dataOut.setValue("TB_", ds.getString("TB_"));
			dataOut.setValue("WareName_", ds.getString("WareName_"));
			dataOut.setValue("WareSpec_", ds.getString("WareSpec_"));
			dataOut.setValue("WareCode_", ds.getString("WareCode_"));
			dataOut.setValue("Unit_", ds.getString("Unit_"));
			dataOut.setValue("Remark_", ds.getString("Remark_"));

			String deptName = findBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
			dataOut.setValue("DeptName_", deptName);
			dataOut.setValue("HCode_", ds.getString("HCode_"));

			String hName = hrQuery.getOrDefault(PhrEntity::getName_, ds.getString("HCode_"));

			dataOut.setValue("HName_", hName);
			dataOut.setValue("Num_", ds.getDouble("Num_"));
			dataOut.setValue("Amount_", ds.getDouble("OriAmount_"));
			dataOut.setValue("CWCode_", ds.getString("CWCode_"));
			// AU, BU, BL and AT map to the four labels below. Any other TB_ leaves TypeName unset,
			// and the continue statements just end the checks early.
			if (TBType.AU.name().equals(ds.getString("TB_"))) {
				dataOut.setValue("TypeName", Lang.as("进库"));
				continue;
			}
			if (TBType.BU.name().equals(ds.getString("TB_"))) {
				dataOut.setValue("TypeName", Lang.as("领用"));
				continue;
			}
			if (TBType.BL.name().equals(ds.getString("TB_"))) {
				dataOut.setValue("TypeName", Lang.as("报废"));
				continue;
			}
			if (TBType.AT.name().equals(ds.getString("TB_"))) {
				dataOut.setValue("TypeName", Lang.as("还库"));
				continue;
			}
		}

		// An empty query result still returns state 1 with no rows.
		return dataOut.setState(1);
	}
}
