package com.sytenix.charge.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.mis.queue.CustomMessageData;
import site.diteng.common.charge.entity.ChargeReimbursedBEntity;
import site.diteng.common.charge.entity.ChargeReimbursedHEntity;

/**
 * Queue message: an expense claim (head and lines) to be registered, the source claim numbers, and
 * optionally the bean name of the notice to call back once it is registered.
 */
public class ChargeReimbursedData extends CustomMessageData {
    private ChargeReimbursedHEntity head;
    private List<ChargeReimbursedBEntity> body = new ArrayList<>();
    private List<String> bxTbNoList = new ArrayList<>();
    private String notice;

    public ChargeReimbursedHEntity getHead() {
        return head;
    }

    public void setHead(ChargeReimbursedHEntity head) {
        this.head = head;
    }

    public List<ChargeReimbursedBEntity> getBody() {
        return body;
    }

    public void setBody(List<ChargeReimbursedBEntity> body) {
        this.body = body;
    }

    public List<String> getBxTbNoList() {
        return bxTbNoList;
    }

    public void setBxTbNoList(List<String> bxTbNoList) {
        this.bxTbNoList = bxTbNoList;
    }

    public Optional<String> getNotice() {
        return Optional.ofNullable(notice);
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }
}
