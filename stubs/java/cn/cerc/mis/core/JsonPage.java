package cn.cerc.mis.core;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Answers with JSON: the data object if one was set, else the values put.
 */
public class JsonPage implements IPage {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public Object getData() {
        return data;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    @Override
    public String execute() throws Exception {
        var response = form.getResponse();
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(MAPPER.writeValueAsString(data != null ? data : items));
        return null;
    }

}
