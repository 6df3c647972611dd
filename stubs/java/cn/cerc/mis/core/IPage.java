package cn.cerc.mis.core;

/**
 * A page returned by a form method. {@link #execute()} writes the page to the form's response and returns
 * null, or returns the HTML text that the form host writes.
 */
public interface IPage {

    IForm getForm();

    String execute() throws Exception;

    IPage put(String key, Object value);

}
