/*
 * Writes messages into the queue table as held, turns a group's held rows to waiting, and reads
 * back the latest group of a project; store and release use the handle's connection, while
 * inProgress uses one shared reader under a lock.
 */
package cn.cerc.db.queue.sqlmq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQueryException;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageStatus;

/**
 * Message groups in the queue table {@code s_mis_queue} (the table the queue consumers of
 * cn.cerc.mis.queue read): columns msg_id_, topic_, corp_no_, user_code_, body_, group_code_, step_,
 * status_ (see {@link MessageStatus}), message_, create_time_, update_time_. A group's code is its
 * project, "#" and a unique suffix, so {@link #inProgress(String)} finds the groups of a project.
 */
@Component
public class SqlmqContainer {
    public static final String TABLE = "s_mis_queue";
    private static final int GROUP_CODE_SIZE = 100;
    private static final MysqlServer READER = new MysqlServer();

    /** The code of a new group of the project. */
    public static String newGroupCode(String project) {
        // A prefix of at most 83 characters, then "#" and 16 hex characters, keeps each code
        // within 100 characters.
        return prefix(project) + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String prefix(String project) {
        String text = project == null ? "" : project;
        if (text.length() > GROUP_CODE_SIZE - 17)
            text = text.substring(0, GROUP_CODE_SIZE - 17);
        return text + "#";
    }

    /** Stores a message with the given status on the handle's connection (so it joins the handle's transaction). */
    public static MessageData store(IHandle handle, MessageData data, int status) {
        if (data.getTopic() == null || data.getTopic().isEmpty())
            throw new IllegalArgumentException("the message has no topic");
        if (data.getMsgId() == null || data.getMsgId().isEmpty())
            data.setMsgId(UUID.randomUUID().toString().replace("-", ""));
        if (data.getCorpNo() == null)
            data.setCorpNo(handle.getCorpNo());
        if (data.getUserCode() == null)
            data.setUserCode(handle.getUserCode());
        String sql = "insert into " + TABLE + " (msg_id_,topic_,corp_no_,user_code_,body_,group_code_,step_,status_,"
                + "message_,create_time_,update_time_) values (?,?,?,?,?,?,?,?,'',?,?)";
        Connection conn = MysqlServer.get(handle).getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            Timestamp now = Timestamp.valueOf(LocalDateTime.now().withNano(0));
            ps.setString(1, data.getMsgId());
            ps.setString(2, data.getTopic());
            ps.setString(3, data.getCorpNo());
            ps.setString(4, data.getUserCode());
            ps.setString(5, data.getBody());
            ps.setString(6, data.getGroupCode() == null ? "" : data.getGroupCode());
            ps.setInt(7, data.getStep());
            ps.setInt(8, status);
            ps.setTimestamp(9, now);
            ps.setTimestamp(10, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
        return data;
    }

    /** Lets the held messages of a group wait for the consumers. */
    public static int release(IHandle handle, String groupCode) {
        String sql = "update " + TABLE + " set status_=?,update_time_=now() where group_code_=? and status_=?";
        Connection conn = MysqlServer.get(handle).getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, MessageStatus.Waiting);
            ps.setString(2, groupCode);
            ps.setInt(3, MessageStatus.Held);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
    }

    /** The latest group of the project while it has messages waiting or running; empty otherwise. */
    public Optional<SqlmqGroupData> inProgress(String project) {
        String sql = "select group_code_,min(create_time_) as create_time_,count(*) as total_,"
                + "sum(case when status_=" + MessageStatus.Done + " then 1 else 0 end) as done_,"
                + "sum(case when status_=" + MessageStatus.Failed + " then 1 else 0 end) as failed_,"
                + "sum(case when status_=" + MessageStatus.Running + " then 1 else 0 end) as running_,"
                + "sum(case when status_=" + MessageStatus.Waiting + " then 1 else 0 end) as waiting_,"
                + "min(case when status_ in (" + MessageStatus.Waiting + "," + MessageStatus.Running + ") then step_ end) as current_step_,"
                + "max(step_) as max_step_"
                + " from " + TABLE + " where group_code_ like ? escape '!' and status_<>" + MessageStatus.Held
                + " group by group_code_ order by max(UID_) desc limit 1";
        // Escapes "!", "%" and "_" with "!" so that a project such as "a_b" matches only its own
        // codes; the trailing "%" takes any suffix.
        String like = prefix(project).replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        synchronized (READER) {
            try (PreparedStatement ps = READER.getConnection().prepareStatement(sql)) {
                ps.setString(1, like);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getInt("running_") + rs.getInt("waiting_") == 0)
                        return Optional.empty();
                    SqlmqGroupData group = new SqlmqGroupData();
                    group.setGroupCode(rs.getString("group_code_"));
                    group.setProject(project);
                    group.setTotal(rs.getInt("total_"));
                    group.setDone(rs.getInt("done_"));
                    group.setFailed(rs.getInt("failed_"));
                    group.setRunning(rs.getInt("running_"));
                    group.setWaiting(rs.getInt("waiting_"));
                    group.setCurrentStep(rs.getInt("current_step_"));
                    group.setMaxStep(rs.getInt("max_step_"));
                    Timestamp created = rs.getTimestamp("create_time_");
                    group.setCreateTime(created == null ? null : new Datetime(created));
                    return Optional.of(group);
                }
            } catch (SQLException e) {
                throw new SqlQueryException(e.getMessage(), e);
            }
        }
    }
}
