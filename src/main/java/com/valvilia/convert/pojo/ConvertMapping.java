package com.valvilia.convert.pojo;

import java.util.List;

import lombok.Data;

@Data
public class ConvertMapping {
    /**
     * Dotted path read from the source document, relative to the element inside sub.
     */
    private String source;
    /**
     * Dotted path written into the output object.
     */
    private String dest;
    /**
     * Flag of the ConverterMatch that converts the value; none copies it as it is.
     */
    private String match;
    /**
     * Mappings applied to each object of a source array.
     */
    private List<ConvertMapping> sub;
}
