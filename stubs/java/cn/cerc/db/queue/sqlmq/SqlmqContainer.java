package cn.cerc.db.queue.sqlmq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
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
 * The queue kept in the MariaDB table {@code s_queue_message} (see schema.sql).
 * <ul>
 * <li>Producers: {@link #append(IHandle, MessageData)} adds a waiting message on the producer's
 * connection (so it joins the producer's transaction); groups add theirs held and release them on
 * start.</li>
 * <li>Consumers: {@link #take(String)} claims the oldest message of a topic (any topic when null) that
 * is waiting and whose group has no unfinished earlier step, marking it running;
 * {@link #finish(MessageData, boolean, String)} marks it done or failed (a failure cancels the later
 * steps of its group).</li>
 * <li>Pages: {@link #inProgress(String)} is the progress of the latest group of a project while it still
 * has messages waiting or running.</li>
 * </ul>
 */
@Component
public class SqlmqContainer {
    public static final String TABLE = "s_queue_message";
    private static final MysqlServer CONSUMER = new MysqlServer();

    /** Adds a message with the given status under the handle's corp and user (when the message has none). */
    public static MessageData append(IHandle handle, MessageData data, int status) {
        if (data.getMsgId() == null || data.getMsgId().isEmpty())
            data.setMsgId(UUID.randomUUID().toString().replace("-", ""));
        if (data.getCorpNo() == null)
            data.setCorpNo(handle == null ? "" : handle.getCorpNo());
        if (data.getUserCode() == null)
            data.setUserCode(handle == null ? "" : handle.getUserCode());
        if (data.getTopic() == null || data.getTopic().isEmpty())
            throw new IllegalArgumentException("the message has no topic");
        data.setStatus(status);
        data.setCreateTime(new Datetime());
        String sql = "insert into " + TABLE + " (msg_id_,topic_,corp_no_,user_code_,data_,group_code_,project_,step_,"
                + "status_,times_,create_time_,update_time_) values (?,?,?,?,?,?,?,?,?,0,?,?)";
        Connection conn = MysqlServer.get(handle).getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            Timestamp now = Timestamp.valueOf(LocalDateTime.now().withNano(0));
            ps.setString(1, data.getMsgId());
            ps.setString(2, data.getTopic());
            ps.setString(3, data.getCorpNo());
            ps.setString(4, data.getUserCode());
            ps.setString(5, data.getData());
            ps.setString(6, data.getGroupCode());
            ps.setString(7, data.getProject());
            ps.setInt(8, data.getStep());
            ps.setInt(9, status);
            ps.setTimestamp(10, now);
            ps.setTimestamp(11, now);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next())
                    data.setUid(keys.getLong(1));
            }
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
        return data;
    }

    /** Adds a waiting message. */
    public static MessageData append(IHandle handle, MessageData data) {
        return append(handle, data, MessageStatus.Waiting);
    }

    /** Lets the held messages of a group wait for consumers. */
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

    /** Claims the next message ready to run, of a topic or of any topic (null); empty when none. */
    public static synchronized Optional<MessageData> take(String topic) {
        String sql = "select * from " + TABLE + " m where m.status_=" + MessageStatus.Waiting
                + (topic == null ? "" : " and m.topic_=?")
                + " and (m.group_code_ is null or not exists (select 1 from " + TABLE + " g"
                + " where g.group_code_=m.group_code_ and g.step_<m.step_ and g.status_<>" + MessageStatus.Done + "))"
                + " order by m.UID_ limit 20";
        Connection conn = CONSUMER.getConnection();
        try {
            List<MessageData> list = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (topic != null)
                    ps.setString(1, topic);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next())
                        list.add(read(rs));
                }
            }
            for (MessageData item : list) {
                try (PreparedStatement ps = conn.prepareStatement("update " + TABLE
                        + " set status_=?,times_=times_+1,update_time_=now() where UID_=? and status_=?")) {
                    ps.setInt(1, MessageStatus.Running);
                    ps.setLong(2, item.getUid());
                    ps.setInt(3, MessageStatus.Waiting);
                    if (ps.executeUpdate() == 1) {
                        item.setStatus(MessageStatus.Running);
                        item.setTimes(item.getTimes() + 1);
                        return Optional.of(item);
                    }
                }
            }
            return Optional.empty();
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
    }

    /** Marks a taken message done or failed, with a text; a failure cancels the later steps of its group. */
    public static synchronized void finish(MessageData data, boolean ok, String message) {
        Connection conn = CONSUMER.getConnection();
        try {
            try (PreparedStatement ps = conn.prepareStatement(
                    "update " + TABLE + " set status_=?,message_=?,update_time_=now() where UID_=?")) {
                ps.setInt(1, ok ? MessageStatus.Done : MessageStatus.Failed);
                ps.setString(2, message);
                ps.setLong(3, data.getUid());
                ps.executeUpdate();
            }
            data.setStatus(ok ? MessageStatus.Done : MessageStatus.Failed).setMessage(message);
            if (!ok && data.getGroupCode() != null) {
                try (PreparedStatement ps = conn.prepareStatement("update " + TABLE
                        + " set status_=?,update_time_=now() where group_code_=? and step_>? and status_ in (?,?)")) {
                    ps.setInt(1, MessageStatus.Cancelled);
                    ps.setString(2, data.getGroupCode());
                    ps.setInt(3, data.getStep());
                    ps.setInt(4, MessageStatus.Held);
                    ps.setInt(5, MessageStatus.Waiting);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
    }

    /** Puts a failed (or stuck running) message back to waiting, to be taken again. */
    public static synchronized void retry(MessageData data) {
        Connection conn = CONSUMER.getConnection();
        try (PreparedStatement ps = conn.prepareStatement(
                "update " + TABLE + " set status_=?,update_time_=now() where UID_=?")) {
            ps.setInt(1, MessageStatus.Waiting);
            ps.setLong(2, data.getUid());
            ps.executeUpdate();
            data.setStatus(MessageStatus.Waiting);
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
    }

    /** Messages of a status (for lists of failed tasks), newest first, at most limit. */
    public static synchronized List<MessageData> list(int status, String corpNo, int limit) {
        String sql = "select * from " + TABLE + " where status_=?" + (corpNo == null ? "" : " and corp_no_=?")
                + " order by UID_ desc limit " + Math.max(limit, 1);
        List<MessageData> list = new ArrayList<>();
        try (PreparedStatement ps = CONSUMER.getConnection().prepareStatement(sql)) {
            ps.setInt(1, status);
            if (corpNo != null)
                ps.setString(2, corpNo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    list.add(read(rs));
            }
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
        return list;
    }

    private static MessageData read(ResultSet rs) throws SQLException {
        MessageData item = new MessageData();
        item.setUid(rs.getLong("UID_"));
        item.setMsgId(rs.getString("msg_id_"));
        item.setTopic(rs.getString("topic_"));
        item.setCorpNo(rs.getString("corp_no_"));
        item.setUserCode(rs.getString("user_code_"));
        item.setData(rs.getString("data_"));
        item.setGroupCode(rs.getString("group_code_"));
        item.setProject(rs.getString("project_"));
        item.setStep(rs.getInt("step_"));
        item.setStatus(rs.getInt("status_"));
        item.setTimes(rs.getInt("times_"));
        item.setMessage(rs.getString("message_"));
        Timestamp created = rs.getTimestamp("create_time_");
        item.setCreateTime(created == null ? null : new Datetime(created));
        return item;
    }

    /** The latest group of the project while it has messages waiting or running; empty otherwise. */
    public Optional<SqlmqGroupData> inProgress(String project) {
        String sql = "select group_code_,corp_no_,user_code_,min(create_time_) as create_time_,count(*) as total_,"
                + "sum(case when status_=2 then 1 else 0 end) as done_,"
                + "sum(case when status_ in (3,4) then 1 else 0 end) as failed_,"
                + "sum(case when status_=1 then 1 else 0 end) as running_,"
                + "sum(case when status_=0 then 1 else 0 end) as waiting_,"
                + "min(case when status_<>2 then step_ end) as current_step_,max(step_) as max_step_"
                + " from " + TABLE + " where project_=? group by group_code_,corp_no_,user_code_"
                + " order by max(UID_) desc limit 1";
        synchronized (SqlmqContainer.class) {
            try (PreparedStatement ps = CONSUMER.getConnection().prepareStatement(sql)) {
                ps.setString(1, project);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        return Optional.empty();
                    if (rs.getInt("running_") + rs.getInt("waiting_") == 0)
                        return Optional.empty();
                    SqlmqGroupData group = new SqlmqGroupData();
                    group.setGroupCode(rs.getString("group_code_"));
                    group.setProject(project);
                    group.setCorpNo(rs.getString("corp_no_"));
                    group.setUserCode(rs.getString("user_code_"));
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
