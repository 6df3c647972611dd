package cn.cerc.mis.core;

/**
 * Marker of a service bean. Its public methods {@code DataSet|boolean name(IHandle, DataRow|DataSet)} are
 * found by name and run through {@link cn.cerc.mis.client.ServiceSign#callLocal}.
 */
public interface IService {

}
