package site.diteng.common.cargo.services;

import cn.cerc.mis.book.BatchManager;
import cn.cerc.mis.book.BookDataList;
import cn.cerc.mis.book.IBookSource;

/**
 * 送货单服务费 of the logistics edition (ServerConfig.isFplOriginal). This build has no delivery
 * service fees, so the source gives no movement.
 */
public class ArrangeCarAR implements IBookSource {

    @Override
    public void open(BatchManager manage) {
    }

    @Override
    public void output(BookDataList list) {
    }
}
