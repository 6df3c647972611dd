package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

/**
 * Pages of a list that are turned one at a time.
 */
public class FlipMutiPage extends MutiPage {

    public enum FlipSizeEnum {
        small(20);

        private final int size;

        FlipSizeEnum(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    public FlipMutiPage setPageSize(FlipSizeEnum size) {
        setPageSize(size.getSize());
        return this;
    }
}
