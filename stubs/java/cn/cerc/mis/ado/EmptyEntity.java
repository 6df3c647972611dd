package cn.cerc.mis.ado;

/**
 * Placeholder type argument of a service that takes or gives no typed record.
 */
public class EmptyEntity extends CustomEntity {

}
