package com.sytenix.cash.entity;

import com.sytenix.ap.entity.CpChangeHEntity;

import jakarta.persistence.Column;

/**
 * A bank change document: the change-document head of {@link CpChangeHEntity} plus the bank it adjusts.
 */
public class BankAdjustHEntity extends CpChangeHEntity {

    @Column(name = "银行名称", length = 80)
    private String bank_name_;

    public String getBank_name_() {
        return bank_name_;
    }

    public void setBank_name_(String bank_name_) {
        this.bank_name_ = bank_name_;
    }
}
