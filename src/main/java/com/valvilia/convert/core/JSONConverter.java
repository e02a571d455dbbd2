/*
 * Rebuilds a JSON document into a new shape from a rule JSON whose mappings each copy a dotted
 * source path to a dotted destination path. transform puts the supplied converters in a
 * thread-local keyed by flag, then transformCore resolves each mapping's source node. Scalars and
 * nested objects are written through handleObjectDest, and arrays of objects are rebuilt element
 * by element through handleArrayDest and handleElementObj. Dotted destinations are built by
 * addTree one segment at a time, and appendDataNode applies any named converter to the leaf value.
 */
package com.valvilia.convert.core;

import cn.hutool.core.collection.CollectionUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valvilia.convert.pojo.ConvertMapping;
import com.valvilia.convert.pojo.ConvertRule;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class JSONConverter {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Flag-to-converter map for the current call, so appendDataNode can find converters without
     * passing them down; two converters sharing a flag land in one list, which appendDataNode
     * rejects.
     */
    private static final ThreadLocal<Map<String, List<ConverterMatch>>> CM = new ThreadLocal<>();

    public static String transform(String source, String rule, ConverterMatch ...converterMatches) throws IOException {
        try {
            CM.set(Arrays.stream(converterMatches).collect(Collectors.groupingBy(ConverterMatch::flag)));
            return transformCore(source, rule, converterMatches);
        }finally {
            // Cleared even when parsing or a converter throws, so a reused thread never sees
            // converters from an earlier call.
            CM.remove();
        }
    }


    private static String transformCore(String source, String rule, ConverterMatch... converterMatches) throws IOException {
            JsonNode jsonNode = OBJECT_MAPPER.readTree(source);
            ConvertRule convertRule = OBJECT_MAPPER.readValue(rule,ConvertRule.class);
            List<ConvertMapping> mapping = convertRule.getMapping();
            ObjectNode destNode = OBJECT_MAPPER.createObjectNode();
            for (ConvertMapping convertMapping : mapping) {
                String cs = convertMapping.getSource();
                // Each dot is one field step, e.g. "user.name" reads source.user.name; a step
                // whose field is absent yields null and ends the walk.
                String[] csTree = cs.split("\\.");
                JsonNode csNode = jsonNode;
                for (String s : csTree) {
                    csNode = csNode.get(s);
                    if(csNode == null){
                        break;
                    }
                }
                // A missing source path skips this mapping and leaves the dest absent, as in sub.
                if(csNode == null){
                    continue;
                }
                // Both handlers run for every mapping; for an array whose first element is an
                // object the object handler writes no leaf, and the array handler acts only when
                // sub mappings exist.
                String dest = convertMapping.getDest();

                // 处理普通对象目标
                handleObjectDest(dest,csNode,destNode,convertMapping.getMatch());

                //处理数组对象目标
                handleArrayDest(dest,csNode,destNode,convertMapping);
            }
            // A rule whose sources all miss yields an empty object.
            return destNode.toPrettyString();
    }

    /**
     * 处理数组目标
     * @param dest
     * @param csNode
     * @param destNode
     * @param convertMapping
     */
    private static void handleArrayDest(String dest, JsonNode csNode,ObjectNode destNode, ConvertMapping convertMapping) {
        // Each source element becomes a fresh object built from the sub mappings, and these are
        // collected in order into a new array.
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        List<ConvertMapping> sub = convertMapping.getSub();
        if(CollectionUtil.isNotEmpty(sub)){
            // Iterating a JsonNode walks array elements, an object's field values, and nothing for
            // a scalar.
            for (JsonNode node : csNode) {
                ObjectNode objectNode = handleElementObj(node, sub);
                arrayNode.add(objectNode);
            }
            if(!dest.contains(".")){
                // put replaces any value the object handler already wrote at this key.
                destNode.put(dest,arrayNode);
            }else{
                handleArrayDest(dest,arrayNode,destNode,convertMapping.getMatch());
            }
        }
    }

    /**
     * 处理数组中元素
     * @param node
     * @param sub
     * @return
     */
    private static ObjectNode handleElementObj(JsonNode node, List<ConvertMapping> sub) {
        // Sub mappings are resolved relative to one element; only their source, dest and match are
        // read, so sub lists inside them are not applied.
        ObjectNode objectNode = OBJECT_MAPPER.createObjectNode();
        for (ConvertMapping cm : sub) {
            String cs = cm.getSource();
            String dest = cm.getDest();
            String[] csTree = cs.split("\\.");
            JsonNode csNode = node;
            for (String s : csTree) {
                csNode = csNode.get(s);
                if(csNode == null){
                    break;
                }
            }
            if(dest.contains(".")){
                if(csNode!=null){
                    handleObjectDest(dest,csNode,objectNode,cm.getMatch());
                }
            }else{
                if(csNode!=null){
                    appendDataNode(csNode,dest,objectNode,cm.getMatch());
                }
            }
        }
        return objectNode;
    }

    /**
     * 处理普通对象目标
     * @param dest
     * @param csNode
     * @param destNode
     */
    private static void handleObjectDest(String dest, JsonNode csNode, ObjectNode destNode,String match) {
        // For "a.b.c" the calls are (parent "", key a), (parent "a>", key b), (parent "a>b>", key
        // c, leaf), so the intermediate objects exist before the leaf is written.
        String[] destTree = dest.split("\\.");
        for (int i = 0; i < destTree.length; i++) {
            StringBuilder parentKey = new StringBuilder();
            for (int j = 0; j < i; j++) {
                parentKey.append(destTree[j]).append(">");
            }
            addTree(destNode,parentKey.toString(),destTree[i],csNode,i==destTree.length - 1,match,false);
        }
    }

    /**
     * Same segment walk as handleObjectDest, but the leaf goes to appendArrayNode, so an array of
     * objects is stored instead of being filtered out.
     */
    private static void handleArrayDest(String dest,JsonNode csNode, ObjectNode destNode, String match){
        String[] destTree = dest.split("\\.");
        for (int i = 0; i < destTree.length; i++) {
            StringBuilder parentKey = new StringBuilder();
            for (int j = 0; j < i; j++) {
                parentKey.append(destTree[j]).append(">");
            }
            addTree(destNode,parentKey.toString(),destTree[i],csNode,i==destTree.length - 1,match,true);
        }
    }

    /**
     *  树:    destNode: {a: {b : {c : {}}}}
     *
     *  parentKey: a>b
     *
     * key: c
     *
     * @param destNode 根节点
     * @param parentKey 父节点（多个父节点使用>分割，）
     * @param key  当前节点
     * @param isLeaf 是否是叶子节点
     */
    private static void addTree(ObjectNode destNode, String parentKey, String key,JsonNode jsonNode,boolean isLeaf,String match,boolean isArray){
        log.info("追达到树：destNode：{} --- key：{} --- parentKey：{} --- value：{} --- isLeaf：{}",destNode.toString(),key,parentKey,jsonNode.toString(),isLeaf);
        // At the root a leaf value replaces an existing key, while nested keys further down keep
        // their first value.
        if(StringUtils.isBlank(parentKey)){
            if(isLeaf){
                appendDataNode(jsonNode,key,destNode,match);
            }else{
                if(destNode.get(key) == null){
                    destNode.put(key,OBJECT_MAPPER.createObjectNode());
                }
            }
            return;
        }

        // A trailing ">" adds no empty segment because split drops trailing empties; each parent
        // must already be an object node or the cast fails.
        String[] ps = parentKey.split(">");
        ObjectNode jn = destNode;

        for (int i = 0; i < ps.length; i++) {
            jn = (ObjectNode) jn.get(ps[i]);
        }
        if(jn.get(key) != null){
            // 已经存在不处理
            return;
        }

        if(isLeaf){
            if(isArray){
                appendArrayNode(jsonNode,key,jn,match);
            }else{
                appendDataNode(jsonNode,key,jn,match);
            }
        }else{
            jn.put(key,OBJECT_MAPPER.createObjectNode());
        }
    }

    /**
     * Stores the node unchanged; match is only logged and no converter is applied.
     */
    private static void appendArrayNode(JsonNode jsonNode, String key, ObjectNode destNode,String match) {
        log.info("追加数组节点 key：{} match：{}",key,match);
        destNode.put(key,jsonNode);
    }

    private static void appendDataNode(JsonNode jsonNode, String key, ObjectNode destNode,String match) {
        log.info("追加数据节点 key：{} match：{}",key,match);

        boolean isAppend = true;
        // 如果是数组 并且数组中数据对象是json 则不处理
        if(jsonNode.isArray()){
            if(!jsonNode.isEmpty()){
                JsonNode item = jsonNode.get(0);
                // Only element 0 is checked, e.g. [{"x":1}] is skipped while [1,2] and [] are
                // written.
                isAppend = !JsonNodeType.OBJECT.equals(item.getNodeType());
            }
        }
        if(!isAppend){
            return;
        }
        if(match == null){
            // Without a match the node is placed as it is.
            destNode.put(key,jsonNode);
        }else{
            Map<String, List<ConverterMatch>> flagToCm = CM.get();
            // match must equal the flag of exactly one supplied converter, by default its simple
            // class name.
            List<ConverterMatch> cms = flagToCm.get(match);
            if(CollectionUtil.isEmpty(cms)){
                throw new RuntimeException("匹配器"+match+"不应为空");
            }
            if(cms.size()>1){
                throw new RuntimeException("匹配器"+match+"不应有多个");
            }
            ConverterMatch converterMatch = cms.get(0);
            // The converter gets the node's text form, e.g. number 42 arrives as "42"; its result
            // is stored as a POJO and serialized when the tree is printed.
            Object result = converterMatch.match(jsonNode.asText());
            destNode.putPOJO(key,result);
        }
    }
}
