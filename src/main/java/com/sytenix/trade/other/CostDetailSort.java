/*
 * Sorts DataRow records by where their "TB_" value sits in a fixed list of TBType names, with an
 * empty type first. Rows with the same position are ordered by comparing their "TBNo_" strings.
 */
package com.sytenix.trade.other;

import cn.cerc.db.core.DataRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import site.diteng.common.admin.other.TBType;

public class CostDetailSort implements Comparator<DataRow> {

    /**
     * Ranking list: a type's index here is its sort key, so order of the add calls is the sort
     * order.
     */
    private List<String> items = new ArrayList<>();

    public CostDetailSort() {
        // 按自定义 String 顺序排序
        items.add("");
        items.add(TBType.AB.name());
        items.add(TBType.BG.name());
        items.add(TBType.AE.name());
        items.add(TBType.AO.name());
        items.add(TBType.AL.name());
        items.add(TBType.AH.name());
        items.add(TBType.BC.name());
        items.add(TBType.BE.name());
        items.add(TBType.AG.name());
        items.add(TBType.AI.name());
        items.add(TBType.BO.name());
        items.add(TBType.BR.name());
    }

    @Override
    public int compare(DataRow rs1, DataRow rs2) {
        // A "TB_" value not in the list gets index -1 and so sorts before the empty-string entry
        // at index 0.
        int v1 = this.items.indexOf(rs1.getString("TB_"));
        int v2 = this.items.indexOf(rs2.getString("TB_"));
        if (v1 != v2) {
            return v1 - v2;
        } else {
            return rs1.getString("TBNo_").compareTo(rs2.getString("TBNo_"));
        }
    }
}
