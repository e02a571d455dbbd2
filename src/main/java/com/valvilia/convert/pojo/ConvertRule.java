/*
 * Root of the rule JSON: the ordered mapping list that transformCore applies.
 */
package com.valvilia.convert.pojo;

import java.util.List;

import lombok.Data;

@Data
public class ConvertRule {
    private List<ConvertMapping> mapping;
}
