package com.sytenix.cash.entity;

import com.sytenix.ap.entity.CpChangeHEntity;

/**
 * The same change-document rows as {@link CpChangeHEntity} (one table for every kind of change
 * document, told apart by tb_).
 */
public class BmChangeHEntity extends CpChangeHEntity {
}
