/*
 * Serves the corp's phone book. Group requests list, add, rename and delete rows of the groups
 * table. Contact requests search, read, add, import, edit, delete and regroup rows of the contacts
 * table. Every query is filtered by getCorpNo(), either directly or through openGroups and
 * openContacts, so a corp only reaches its own rows. Contacts are found by phone (Code_) or by
 * UID_. checkContact, appendContact and copyContact hold the validation and field copying that the
 * save paths share, and the bulk delete and move run all input lines inside one transaction.
 */
package site.diteng.common.my.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.services.cache.UserList;

/**
 * The company address book: contact groups (s_phone_group) and contacts (s_phone_info; Type_ 0 staff,
 * 1 customer, 2 supplier, 3 member, 4 entered by hand, SourceID_ the UID_ of the master record it came
 * from; Code_ the phone number).
 */
@Component
@Scope("prototype")
public class TAppPhoneInfo extends CustomService {
    /**
     * Both table names are spliced into the SQL with %s, so they must stay fixed names and never
     * come from input.
     */
    private static final String GROUPS = "s_phone_group";
    private static final String CONTACTS = "s_phone_info";

    /** The groups with their number of contacts (Total_); only the one asked when Group_ is given. */
    public boolean search_group() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // Total_ is a correlated count of the contacts with the same corp and group number as each
        // group row, so an empty group shows 0.
        query.add("select g.*,(select count(*) from %s c where c.CorpNo_=g.CorpNo_ and c.Group_=g.Group_) as Total_",
                CONTACTS);
        query.add("from %s g", GROUPS);
        SqlWhere where = query.addWhere();
        where.eq("g.CorpNo_", getCorpNo());
        if (headIn.hasValue("Group_"))
            where.eq("g.Group_", headIn.getInt("Group_"));
        where.build();
        query.add("order by g.Group_");
        query.openReadonly();
        // This failure applies only when one group was asked for; an unfiltered listing of a corp
        // without groups succeeds with no lines.
        if (headIn.hasValue("Group_") && query.eof())
            return fail(String.format(Lang.as("组别 %s 不存在"), headIn.getString("Group_")));
        // UpdateName turns the stored user code of the last editor into that user's display name
        // on each output line.
        UserList userList = SpringBean.get(UserList.class);
        while (query.fetch()) {
            dataOut().append().current().copyValues(query.current());
            dataOut().setValue("UpdateName", userList.getName(query.getString("UpdateUser_")));
        }
        dataOut().first();
        return true;
    }

    /**
     * Adds a group. The trimmed name must be non-empty and must not equal any of the corp's group
     * names. The new number is one above the highest, so with groups 1, 2 and 5 the new one is 6
     * and gaps are never reused. The number is returned in the output head.
     */
    public boolean add_group() {
        DataRow headIn = dataIn().head();
        String name = headIn.getString("Name_").trim();
        if (Utils.isEmpty(name))
            return fail(Lang.as("组别名称不允许为空！"));
        // All of the corp's groups are read, both to check the name and to find the highest
        // number, and the new row is then appended through the same query.
        MysqlQuery query = openGroups();
        int max = 0;
        while (query.fetch()) {
            if (name.equals(query.getString("Name_")))
                return fail(String.format(Lang.as("组别名称 %s 已存在"), name));
            max = Math.max(max, query.getInt("Group_"));
        }
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Group_", max + 1);
        query.setValue("ParentGroup_", headIn.getInt("ParentGroup_"));
        query.setValue("Name_", name);
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        dataOut().head().setValue("Group_", max + 1);
        return true;
    }

    /**
     * Renames a group and replaces its remark; here the name is only checked for being empty, not
     * compared with other groups.
     */
    public boolean modify_group() {
        DataRow headIn = dataIn().head();
        String name = headIn.getString("Name_").trim();
        if (Utils.isEmpty(name))
            return fail(Lang.as("组别名称不允许为空！"));
        MysqlQuery query = openGroups();
        // locate leaves the cursor on the group's row, so the edit below changes that row.
        if (!query.locate("Group_", headIn.getInt("Group_")))
            return fail(String.format(Lang.as("组别 %s 不存在"), headIn.getString("Group_")));
        query.edit();
        query.setValue("Name_", name);
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /**
     * Deletes a group only when no contact of the corp still carries its number; otherwise those
     * contacts have to be moved first, for example with move_cartegroup.
     */
    public boolean delete_group() {
        int group = dataIn().head().getInt("Group_");
        MysqlQuery query = openGroups();
        if (!query.locate("Group_", group))
            return fail(String.format(Lang.as("组别 %s 不存在"), group));
        MysqlQuery contacts = openContacts(where -> where.eq("Group_", group));
        if (!contacts.eof())
            return fail(Lang.as("该组别下还有通讯资料，请先更改其组别再删除"));
        query.delete();
        return true;
    }

    /** The contacts of a group (0 all) whose name, phone or unit holds the search text. */
    public boolean search_phoneinfo() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // The left join keeps contacts whose group number has no group row, such as group 0; those
        // lines carry no group name.
        query.add("select c.*,g.Name_ from %s c", CONTACTS);
        query.add("left join %s g on g.CorpNo_=c.CorpNo_ and g.Group_=c.Group_", GROUPS);
        SqlWhere where = query.addWhere();
        where.eq("c.CorpNo_", getCorpNo());
        // A Group_ of 0, or an absent or negative one, lists every group. Type_ filters only when
        // it is sent, so staff (Type_ 0) can still be asked for explicitly.
        if (headIn.getInt("Group_") > 0)
            where.eq("c.Group_", headIn.getInt("Group_"));
        if (headIn.hasValue("Type_"))
            where.eq("c.Type_", headIn.getInt("Type_"));
        // The trimmed text is matched anywhere in the name, the phone or the unit. The three
        // matches are ORed inside one AND group, so the corp, group and type filters still apply.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("c.Contact_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.CorpName_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by c.Group_,c.Contact_");
        // MaxRecord_ caps the rows returned; zero, absent or negative falls back to 500.
        int max = headIn.getInt("MaxRecord_");
        query.setMaximum(max > 0 ? max : 500);
        query.openReadonly();
        dataOut().appendDataSet(query);
        dataOut().first();
        return true;
    }

    /** One contact by its UID_ (with its group's name). */
    public boolean add_phoneinfo() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select c.*,g.Name_ from %s c", CONTACTS);
        query.add("left join %s g on g.CorpNo_=c.CorpNo_ and g.Group_=c.Group_", GROUPS);
        SqlWhere where = query.addWhere();
        where.eq("c.CorpNo_", getCorpNo()).eq("c.UID_", dataIn().head().getLong("UID_"));
        where.build();
        query.openReadonly();
        // Fails when the UID_ belongs to no contact of this corp; otherwise the one row is copied
        // into a new output line.
        if (query.eof())
            return fail(Lang.as("通讯资料不存在"));
        dataOut().append().current().copyValues(query.current());
        return true;
    }

    /** A contact entered by hand. */
    public boolean save_carte() {
        DataRow headIn = dataIn().head();
        if (!checkContact(headIn))
            return false;
        // The phone is trimmed before the duplicate lookup, so " 123" and "123" count as the same
        // number. When none is found, the empty query is reused to append the new row.
        MysqlQuery query = openContacts(where -> where.eq("Code_", headIn.getString("Code_").trim()));
        if (!query.eof())
            return fail(String.format(Lang.as("联系电话 %s 已存在"), headIn.getString("Code_")));
        appendContact(query, headIn, 4);
        // UID_ is read from the row just posted, so the caller gets the key of the new contact.
        dataOut().head().setValue("UID_", query.getLong("UID_"));
        return true;
    }

    /** A contact of an imported sheet: the one of the same phone is updated, else a hand-entered one added. */
    public boolean save_phoneinfo() {
        DataRow headIn = dataIn().head();
        if (!checkContact(headIn))
            return false;
        // Import matches contacts by the trimmed phone. A new phone becomes a hand-entered contact
        // (type 4), while an existing one is overwritten through copyContact.
        MysqlQuery query = openContacts(where -> where.eq("Code_", headIn.getString("Code_").trim()));
        if (query.eof()) {
            appendContact(query, headIn, 4);
        } else {
            // Only the current row, the first with that phone, is edited. copyContact does not
            // touch Type_ or SourceID_, so a staff or customer contact updated by an import keeps
            // its kind and source.
            query.edit();
            copyContact(query, headIn);
            query.post();
        }
        return true;
    }

    /** Saves a contact (UID_); its phone may change to NewCode; a contact from master data keeps its name and unit. */
    public boolean modify_carte() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = openContacts(where -> where.eq("UID_", headIn.getLong("UID_")));
        if (query.eof())
            return fail(Lang.as("通讯资料不存在"));
        // Without NewCode the current phone is kept. Example: with stored phone 13800000000,
        // NewCode " 13900000000 " becomes 13900000000, provided no other contact of the corp has
        // that number.
        String newCode = headIn.hasValue("NewCode") ? headIn.getString("NewCode").trim() : query.getString("Code_");
        if (Utils.isEmpty(newCode))
            return fail(Lang.as("联系电话不允许为空！"));
        // The duplicate lookup runs only when the phone actually changes, so saving a contact with
        // its own phone does not collide with itself.
        if (!newCode.equals(query.getString("Code_"))
                && !openContacts(where -> where.eq("Code_", newCode)).eof())
            return fail(String.format(Lang.as("联系电话 %s 已存在"), newCode));
        query.edit();
        // Name, unit, address and ContactCorp_ are written, and Contact_ is required, only for
        // hand-entered contacts. Contacts taken from master records keep these fields as stored.
        if (query.getInt("Type_") == 4) {
            if (Utils.isEmpty(headIn.getString("Contact_")))
                return fail(Lang.as("联系姓名不允许为空！"));
            query.setValue("Contact_", headIn.getString("Contact_"));
            query.setValue("CorpName_", headIn.getString("CorpName_"));
            query.setValue("Address_", headIn.getString("Address_"));
            query.setValue("ContactCorp_", headIn.getString("ContactCorp_"));
        }
        query.setValue("Code_", newCode);
        query.setValue("Group_", headIn.getInt("Group_"));
        query.setValue("BirthDay_", headIn.getString("BirthDay_"));
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("Sex_", headIn.getString("Sex_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /** Deletes the contacts of the UID_ of the lines. */
    public boolean delete_carte() {
        // All lines are deleted in one transaction. commit is reached only when every UID_ was
        // found; a missing one returns the failure before commit.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn()) {
                MysqlQuery query = openContacts(where -> where.eq("UID_", row.getLong("UID_")));
                if (query.eof())
                    return fail(Lang.as("通讯资料不存在"));
                query.delete();
            }
            tx.commit();
        }
        return true;
    }

    /** Moves the contacts of the phones (Code_ of the lines) to the group of the head. */
    public boolean move_cartegroup() {
        // Group 0 skips the existence check, so contacts can be taken out of every group; any
        // other number must be an existing group of the corp.
        int group = dataIn().head().getInt("Group_");
        if (group != 0 && !openGroups().locate("Group_", group))
            return fail(String.format(Lang.as("组别 %s 不存在"), group));
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn()) {
                // Each line's Code_ is matched as sent, untrimmed, and every contact with that
                // phone is moved, not only the first.
                MysqlQuery query = openContacts(where -> where.eq("Code_", row.getString("Code_")));
                while (query.fetch()) {
                    query.edit();
                    query.setValue("Group_", group);
                    query.setValue("UpdateUser_", getUserCode());
                    query.setValue("UpdateDate_", new Datetime());
                    query.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    /** The code of the master record (staff, customer, supplier, member) a contact came from. */
    public boolean uidToCode() {
        DataRow headIn = dataIn().head();
        // Picks the master table that matches the contact kind; hand-entered (4) and unknown kinds
        // fail. Example: Type_ 2 with UID_ 15 reads Code_ from supinfo where UID_ is 15 for this
        // corp.
        String table = switch (headIn.getInt("Type_")) {
            case 0 -> "UserInfo";
            case 1 -> "cusinfo";
            case 2 -> "supinfo";
            case 3 -> "vipcard";
            default -> null;
        };
        if (table == null)
            return fail(String.format(Lang.as("不支持【%s】类型！"), headIn.getString("Type_")));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", table);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("UID_", headIn.getLong("UID_"));
        where.build();
        query.openReadonly();
        if (query.eof())
            return fail(Lang.as("原始资料不存在"));
        dataOut().head().setValue("Code_", query.getString("Code_"));
        return true;
    }

    /**
     * fail records the message and returns false; the save methods return that false as it is.
     */
    private boolean checkContact(DataRow headIn) {
        if (Utils.isEmpty(headIn.getString("Contact_")))
            return fail(Lang.as("联系姓名不允许为空！"));
        if (Utils.isEmpty(headIn.getString("Code_")))
            return fail(Lang.as("联系电话不允许为空！"));
        return true;
    }

    /**
     * The query must already be open on the contacts table. The row gets the corp, the given kind
     * and an empty SourceID_, as it comes from no master record, and is posted at once.
     */
    private void appendContact(MysqlQuery query, DataRow headIn, int type) {
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Type_", type);
        query.setValue("SourceID_", "");
        copyContact(query, headIn);
        query.post();
    }

    /**
     * Leaves CorpNo_, Type_, SourceID_ and UID_ alone, so an update keeps their stored values. The
     * phone is trimmed here, as in the lookups.
     */
    private void copyContact(MysqlQuery query, DataRow headIn) {
        query.setValue("Code_", headIn.getString("Code_").trim());
        query.setValue("Contact_", headIn.getString("Contact_"));
        query.setValue("Group_", headIn.getInt("Group_"));
        query.setValue("CorpName_", headIn.getString("CorpName_"));
        query.setValue("Address_", headIn.getString("Address_"));
        query.setValue("ContactCorp_", headIn.getString("ContactCorp_"));
        query.setValue("Sex_", headIn.getString("Sex_"));
        query.setValue("BirthDay_", headIn.getString("BirthDay_"));
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
    }

    /**
     * Opened for editing rather than read-only, because add_group appends through it and
     * modify_group and delete_group edit or delete the located row.
     */
    private MysqlQuery openGroups() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", GROUPS);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.build();
        query.open();
        return query;
    }

    /**
     * The filter's conditions are added after the corp condition, so every contact lookup stays
     * inside the current corp. The query is editable so callers can append, edit or delete through
     * it.
     */
    private MysqlQuery openContacts(java.util.function.Consumer<SqlWhere> filter) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", CONTACTS);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        filter.accept(where);
        where.build();
        query.open();
        return query;
    }
}
