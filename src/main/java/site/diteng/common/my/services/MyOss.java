package site.diteng.common.my.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DiskFileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The corp's files in the object storage stand-in (folder of setting oss.dir, served at
 * /oss/&lt;id&gt;): uploads, the attachments of a document (annex/&lt;corp&gt;/&lt;tbNo&gt;/), and
 * the links that file a file under keys for a user or a document (table s_file_link).
 */
public class MyOss {
    public static final String Table = "s_file_link";
    private final IHandle handle;

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    private static Path root() {
        return Path.of(ServerConfig.getProperty("oss.dir", "target/oss"));
    }

    /**
     * Stores an uploaded file; gives its id (files/&lt;corp&gt;/&lt;uuid&gt;.&lt;ext&gt;).
     */
    public String upload(DiskFileItem item) throws IOException {
        String name = item.getName() == null ? "" : item.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot).toLowerCase().replaceAll("[^.a-z0-9]", "") : "";
        String id = String.format("files/%s/%s%s", handle.getCorpNo(), UUID.randomUUID().toString().replace("-", ""), ext);
        Path file = root().resolve(id);
        Files.createDirectories(file.getParent());
        try (InputStream in = item.getInputStream()) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return id;
    }

    /**
     * Address of a stored file, empty when there is no such file.
     */
    public Optional<String> getUrl(String fileId, String style) {
        if (Utils.isEmpty(fileId))
            return Optional.empty();
        if (fileId.startsWith("http://") || fileId.startsWith("https://") || fileId.startsWith("/"))
            return Optional.of(fileId);
        if (!Files.exists(root().resolve(fileId)))
            return Optional.empty();
        return Optional.of("/oss/" + fileId);
    }

    /**
     * The attachments of a document: fileName_, url_, size_ (with the links filed under the
     * document too when withLinks).
     */
    public DataSet getFileLinkList(String tbNo, boolean withLinks) {
        DataSet dataSet = new DataSet();
        if (Utils.isEmpty(tbNo) || !tbNo.matches("[\\w\\-]+"))
            return dataSet;
        File[] files = root().resolve(Path.of("annex", handle.getCorpNo(), tbNo)).toFile().listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                dataSet.append();
                dataSet.setValue("fileName_", file.getName());
                dataSet.setValue("url_", String.format("/oss/annex/%s/%s/%s", handle.getCorpNo(), tbNo, file.getName()));
                dataSet.setValue("size_", file.length());
            }
        }
        if (withLinks) {
            DataSet links = getFileLinkList(null, tbNo, null, null);
            while (links.fetch()) {
                dataSet.append();
                dataSet.setValue("fileName_", links.getString("file_id_"));
                dataSet.setValue("url_", getUrl(links.getString("file_id_"), null).orElse(""));
                dataSet.setValue("size_", 0);
            }
        }
        dataSet.first();
        return dataSet;
    }

    /**
     * The links of a file, an owner (user or document) and keys; a null argument matches any. The owner is
     * also given as key0_, the first key, under which the callers read it (the user of an expense photo).
     */
    public DataSet getFileLinkList(String fileId, String owner, String key1, String key2) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select *,owner_ as key0_ from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (fileId != null)
            where.eq("file_id_", fileId);
        if (owner != null)
            where.eq("owner_", owner);
        if (key1 != null)
            where.eq("key1_", key1);
        if (key2 != null)
            where.eq("key2_", key2);
        where.build();
        query.add("order by UID_");
        query.openReadonly();
        return query;
    }

    /**
     * Files the file for the owner with the keys and data set by init; true once stored.
     */
    public boolean appendLink(String fileId, String owner, Consumer<FileLink> init) {
        FileLink link = new FileLink();
        init.accept(link);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        query.setValue("file_id_", fileId);
        query.setValue("owner_", owner);
        for (Map.Entry<String, String> item : link.values().entrySet())
            query.setValue(item.getKey(), item.getValue());
        query.setValue("create_user_", handle.getUserCode());
        query.setValue("create_time_", new Datetime());
        query.post();
        return true;
    }

    /**
     * Sets the values of the links of the file and owner that match the filter.
     */
    public void updateLink(String fileId, String owner, Consumer<FileLink> filter, FileLink values) {
        MysqlQuery query = open(fileId, owner, filter);
        while (query.fetch()) {
            query.edit();
            for (Map.Entry<String, String> item : values.values().entrySet())
                query.setValue(item.getKey(), item.getValue());
            query.post();
        }
    }

    /**
     * Removes the links of the file and owner that match the filter.
     */
    public void deleteLink(String fileId, String owner, Consumer<FileLink> filter) {
        MysqlQuery query = open(fileId, owner, filter);
        while (!query.eof())
            query.delete();
    }

    private MysqlQuery open(String fileId, String owner, Consumer<FileLink> filter) {
        FileLink link = new FileLink();
        if (filter != null)
            filter.accept(link);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("file_id_", fileId).eq("owner_", owner);
        for (Map.Entry<String, String> item : link.values().entrySet())
            where.eq(item.getKey(), item.getValue());
        where.build();
        query.open();
        return query;
    }
}
