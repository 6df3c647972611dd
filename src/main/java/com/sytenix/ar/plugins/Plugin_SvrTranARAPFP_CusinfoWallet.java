/*
 * Plugin contract with two hooks that take the same head row and body dataset and may abort by
 * throwing a validation or query exception. The caller picks which hook to invoke.
 */
package com.sytenix.ar.plugins;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;

@LastModified(name = "Carol", date = "2024-01-17")
public interface Plugin_SvrTranARAPFP_CusinfoWallet extends Plugin {

    void updateCusinfoWalletAdd(IHandle handle, DataRow headIn, DataSet bodyIn) throws
            DataValidateException, DataQueryException;

    void updateCusinfoWalletMinus(IHandle handle, DataRow headIn, DataSet bodyIn) throws DataValidateException, DataQueryException;
}
