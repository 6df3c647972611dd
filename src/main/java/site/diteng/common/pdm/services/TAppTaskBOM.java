/*
 * Recomputes each part's bill-of-material level in two steps. It first reads the final bills
 * read-only into a map from each product code to the set of its direct component codes, then walks
 * all PartInfo rows of the corp inside one transaction. levelOf resolves each part by depth-first
 * recursion over that map, sharing one memo of finished levels across all parts, and only rows
 * whose stored level differs are edited and counted.
 */
package site.diteng.common.pdm.services;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Background tasks on the bills of material of the pdm module.
 */
@Component
@Scope("prototype")
public class TAppTaskBOM extends CustomService {

    /**
     * Rewrites PartInfo.BomLevel_ from the final bills of material: a part without one is level 0, a
     * product is one above its highest component. A loop in the bills stops at the part met twice.
     * dataOut head: Total_ (parts read), Changed_ (parts rewritten).
     */
    public boolean repairPartInfoBomLevel() {
        // A set per product, so a component that appears on several lines or several bills is
        // counted once.
        Map<String, Set<String>> children = new HashMap<>();
        MysqlQuery bom = new MysqlQuery(this);
        bom.add("select b.PartCode_ as Product_,l1.PartCode_ as Child_");
        bom.add("from %s h", "BOMH");
        bom.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        bom.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        SqlWhere where = bom.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.Final_", 1);
        where.build();
        bom.openReadonly();
        while (bom.fetch()) {
            String product = bom.getString("Product_");
            String child = bom.getString("Child_");
            // A part listed as its own component would otherwise come back as 0 from the path
            // check and get level 1 instead of 0.
            if (!product.equals(child))
                children.computeIfAbsent(product, key -> new HashSet<>()).add(child);
        }

        Map<String, Integer> levels = new HashMap<>();
        int changed = 0;
        int total = 0;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery parts = new MysqlQuery(this);
            parts.add("select UID_,Code_,BomLevel_ from %s", "PartInfo");
            parts.addWhere().eq("CorpNo_", getCorpNo()).build();
            parts.open();
            while (parts.fetch()) {
                total++;
                // A new path for each part while the memo carries over, so a component shared by
                // many products is resolved only once.
                int level = levelOf(parts.getString("Code_"), children, levels, new ArrayList<>());
                if (parts.getInt("BomLevel_") != level) {
                    parts.edit();
                    parts.setValue("BomLevel_", level);
                    parts.post();
                    changed++;
                }
            }
            tx.commit();
        }
        dataOut().head().setValue("Total_", total);
        dataOut().head().setValue("Changed_", changed);
        setMessage(String.format(Lang.as("共检查 %d 个商品，修复 %d 个商品的阶次"), total, changed));
        return true;
    }

    private int levelOf(String partCode, Map<String, Set<String>> children, Map<String, Integer> levels,
            List<String> path) {
        Integer known = levels.get(partCode);
        if (known != null)
            return known;
        Set<String> items = children.get(partCode);
        // Leaves and parts already on the path return 0 and are not memoized; for A to B to A,
        // starting at A gives B level 1 and A level 2.
        if (items == null || path.contains(partCode))
            return 0;
        path.add(partCode);
        int level = 0;
        for (String child : items)
            level = Math.max(level, levelOf(child, children, levels, path) + 1);
        // Popped before memoizing so that the path holds only the ancestors of the current call.
        path.remove(path.size() - 1);
        levels.put(partCode, level);
        return level;
    }
}
