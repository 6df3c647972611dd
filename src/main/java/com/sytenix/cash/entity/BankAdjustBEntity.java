package com.sytenix.cash.entity;

import com.sytenix.ap.entity.CpChangeBEntity;

/**
 * The same change-document rows as {@link CpChangeBEntity} (one table for every kind of change
 * document, told apart by tb_).
 */
public class BankAdjustBEntity extends CpChangeBEntity {
}
