/*
 * Keeps two maps: a fixed table from voucher status ordinal to a localized success message, read
 * through getStatus, and a free-form map that callers fill with add and turn into a JSON object
 * string through Jackson in getJSON.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.Lang;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import site.diteng.common.admin.entity.TBStatusEnum;

public class StatusMessage {

    private Map<String,Object> status = new HashMap<String,Object>();
    
    private Map<String,Object> meg = new HashMap<String,Object>();
    
    public StatusMessage(){
        
        // Keys are the enum ordinals written as strings, such as "2" for a constant at index 2,
        // not the constant names.
        status.put(String.valueOf(TBStatusEnum.已作废.ordinal()), Lang.as("成功作废单据！"));
        status.put(String.valueOf(TBStatusEnum.未生效.ordinal()), Lang.as("成功撤销单据！"));
        status.put(String.valueOf(TBStatusEnum.已生效.ordinal()), Lang.as("成功生效单据！"));
    }
    
    public Map<String, Object> getStatus() {
        return status;
    }
    
    public void add(String field,Object value){
        meg.put(field, value);
    }
    
    public String getJSON() throws JsonProcessingException{
        return new ObjectMapper().writeValueAsString(meg);
    }

}
