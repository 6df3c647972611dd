package cn.cerc.db.core;

/**
 * Walks two record sets matched by key fields (separated by ;): for each source record, the
 * target record with the same key (or null); then, for each target record no source record matched,
 * (null, target). During each call both sets stand on the records handed over.
 */
public class SyncDataSet {

    @FunctionalInterface
    public interface SyncHandle {
        void execute(DataRow src, DataRow tar) throws DataException;
    }

    private final DataSet source;
    private final DataSet target;
    private final String keyFields;

    public SyncDataSet(DataSet source, DataSet target, String keyFields) {
        this.source = source;
        this.target = target;
        this.keyFields = keyFields;
    }

    public int execute(SyncHandle handle) throws DataException {
        String[] keys = keyFields.split(";");
        java.util.Set<DataRow> matched = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        int count = 0;
        for (DataRow src : new java.util.ArrayList<>(source.records())) {
            int index = source.records().indexOf(src);
            if (index < 0)
                continue;
            source.setRecNo(index + 1);
            Object[] values = new Object[keys.length];
            for (int i = 0; i < keys.length; i++)
                values[i] = src.getValue(keys[i].trim());
            DataRow tar = target.locate(keyFields, values) ? target.current() : null;
            if (tar != null)
                matched.add(tar);
            handle.execute(src, tar);
            count++;
        }
        for (DataRow tar : new java.util.ArrayList<>(target.records())) {
            if (matched.contains(tar))
                continue;
            int index = target.records().indexOf(tar);
            if (index < 0)
                continue;
            target.setRecNo(index + 1);
            handle.execute(null, tar);
            count++;
        }
        return count;
    }
}
