/*
 * Filters a member set of one dimension down to members whose custom property matches a value. The
 * class holds the set being filtered, the quoted property number and a value expression, which is
 * either a literal AttributeValueExpr or a GetAttributeFun. toMdx picks its MDX form from the
 * value type and registers the attribute on the environment. toPanel renders "@Attribute(dim, set,
 * property, value)" as editor panels. doCheck validates placement and dimension consistency before
 * checking both children with this as their parent. analyzeRange merges the two children's range
 * results.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class AttributeFun extends SetFun {

    private SetFun setFun;

    /**
     * Raw property number as parsed, still wrapped in its one-character delimiters; getAttribute
     * strips them.
     */
    private String attribute;

    private SetFun attributeValue;

    @Override
    public List<IExpress> getChildren(){
        // Children are returned in the order set, then value.
        return Lists.newArrayList(setFun, attributeValue);
    }

    public void setSetExpr(SetFun setFun) {
        this.setFun = FunSupport.bind(this, setFun);
    }

    public SetFun getSetExpr() {
        return setFun;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Drops the first and last character, so the stored text must be at least two characters long;
     * for example "[Color]" yields "Color".
     */
    public String getAttribute() {
        // [Procedure]
        return attribute.substring(1, attribute.length() - 1);
    }

    public void setAttributeValue(SetFun attributeValue) {
        // The value takes this function's dimension number at the time of the call, so the
        // dimension number must be set here first.
        attributeValue.setDimNumber(this.getDimNumber());
        this.attributeValue = attributeValue;
    }

    public SetFun getAttributeValue() {
        return attributeValue;
    }


    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();
        String attribute = this.getAttribute();

        IModelCacheHelper modelCache = env.getModelCache();
        Long modelId = modelCache.getModelobj().getId();
        String dimNumber = this.getDimNumber();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Dimension dimension = env.getModelCache().getDimension(dimNumber);
        Long dimensionId = dimension.getId();
        Map<String, Long> viewMap = env.getRuleDto().getViewMap();
        Long viewId = viewMap.get(dimNumber);

        // A GetAttributeFun value yields Intersect(set, MemberPropertiesFilter(members having any
        // value of this property, `dim`.CurrentMember.Properties('attr') = value)), which narrows
        // the candidates before the per-member comparison.
        if(this.attributeValue instanceof GetAttributeFun){

            sb.append("Intersect(");
            String str = this.setFun.toMdx(env);
            // A single member is wrapped in braces so that Intersect and Filter always receive a
            // set.
            if(this.setFun instanceof SingleMemberExpr){
                str = "{" + str + "}";
            }

            sb.append(str).append(',');
            CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);

            List<CustomPropertyValue> propertyValuesByDim = memberPropCache.getPropertyValuesByDim(dimensionId);

            List<Member> membersByPropValues = new ArrayList<>(16);

            // When the dimension has no property values, membersByPropValues stays empty and the
            // candidate set becomes "{}".
            if(CollectionUtils.isNotEmpty(propertyValuesByDim)){
                // Keeps the ids of every value belonging to this property in the dimension, then
                // loads their members and removes duplicates.
                List<Long> propertyValues = propertyValuesByDim.stream().filter(e -> e.getProp().getNumber().equals(property.getNumber())).map(CustomPropertyValue::getId).collect(Collectors.toList());
                membersByPropValues = memberPropCache.getMembersByPropValues(dimensionId, viewId, propertyValues);
                membersByPropValues = membersByPropValues.stream().distinct().collect(Collectors.toList());
            }

            String shortNumber = dimension.getShortNumber();

            String memberSetMdx = membersByPropValues.stream().map(e -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), e.getLongNumber())).collect(Collectors.joining(",", "{", "}"));

            sb.append("MemberPropertiesFilter(").append(memberSetMdx);
            sb.append(',').append('`').append(shortNumber).append('`').append(".CurrentMember.Properties('").append(attribute).append("') = ").append(this.attributeValue.toMdx(env)).append(')');
            sb.append(')');

        } else if(this.attributeValue instanceof AttributeValueExpr){
            AttributeValueExpr attributeValueExpr = (AttributeValueExpr) this.attributeValue;
            String attributeValue = attributeValueExpr.getAttributeValue();

            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeValue);
            // 过滤出XXX属性值的成员

            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimensionId,viewId,propertyValue.getId());

            // A range-based set is not emitted as MDX; instead the range member numbers are
            // intersected with the numbers of members holding the value; for example, range
            // {A,B,C} and holders {B,D} emit just B's quoted long-number path, while an empty side
            // or an empty intersection emits "{}".
            if(this.setFun instanceof RangeMemberSetFun){
                Set<String> rangeMembers = this.getRangeMembers(env, this.getDimNumber(),this.getFunKey());

                if(CollectionUtils.isEmpty(membersByPropValues) || CollectionUtils.isEmpty(rangeMembers)){
                    sb.append("{}");
                }else{
                    Set<String> proValMemberSet =  membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Sets.SetView<String> intersection = Sets.intersection(rangeMembers, proValMemberSet);

                    if(CollectionUtils.isEmpty(intersection))
                        sb.append("{}");
                    else{
                        List<Member> interMembers = modelCache.getMembers(dimension, viewId, intersection);
                        String interMemberMdx=interMembers.stream().map(item->ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber())).collect(Collectors.joining(",","{","}"));
                        sb.append(interMemberMdx);
                    }
                }
            }else {
                // Other sets are filtered in MDX, comparing the property against the value's
                // global order rather than its text.
                sb.append("Filter(");
                String str = this.setFun.toMdx(env);
                if(this.setFun instanceof SingleMemberExpr){
                    str = "{" + str + "}";
                }

                sb.append(str);
                sb.append(',').append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('").append(attribute).append("') = ").append(propertyValue.getGlobalOrder()).append(')');
            }
        }

        // Runs on every path, so the environment knows this dimension's attribute is referenced
        // even when the output is a literal member list.
        env.addDimAttribute(this.getDimNumber(), attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        // seq gives the three fixed panels the keys funKey0, funKey1 and funKey2; the set's and
        // value's own panels are placed between them in formula order.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());

        panel1.addShowStringAndValue( "@Attribute(" + dimension.getName() + "," , null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        panels.addAll(this.setFun.toPanel(env));

        MemberPropCache memberPropCache = env.getMemberPropCache();

        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(),this.getAttribute());
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue("," + property.getName() + "," , null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);
        panels.addAll(this.attributeValue.toPanel(env));


        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue( ")" , null);
        // The last fixed panel reuses seq without incrementing, since no panel follows.
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }




    @Override
    public void doCheck(CheckEnvironment env) {
        // The function is only allowed under a parent tool that accepts range functions, and its
        // dimension must belong to the current data set.
        if(!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
            ParseExceptionCatcher.throwRangeException();
        }

        String currentFunDimNumber = this.getDimNumber();
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
            ParseExceptionCatcher.throwException4();
        }
        // The dimension is registered under this function key before the parent comparison, so
        // later getExpressDimNumber lookups for this key can resolve it.
        env.addFunRefDimension(this.getFunKey(),currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        if(parentExpress!=null){
            // A nested attribute filter must use the same dimension as the expression that
            // encloses it.
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
            if(!currentFunDimNumber.equals(parentDimNumber)){
                ParseExceptionCatcher.throwException2(parentDimNumber,this.getDimNumber());
            }
        }

        if (this.setFun != null){
            // Each child is checked with this as its parent, so the child's own dimension check
            // compares against this function; afterwards the parent is reset to null rather than
            // restored.
            env.setParentExpress(this);
            this.setFun.doCheck(env);
            env.setParentExpress(null);
        }
        if (this.attributeValue != null){
            env.setParentExpress(this);
            this.attributeValue.doCheck(env);
            env.setParentExpress(null);
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Both children are analyzed against the same adjusted left range produced by the
        // inherited getNewLeftRange.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        Map<String, Set<String>> childResultMap = this.setFun.analyzeRange(newLeftRange, evaluator);

        Map<String, Set<String>> child2ResultMap = this.attributeValue.analyzeRange(newLeftRange, evaluator);

        // The value's ranges are merged into the set's result map per dimension key, creating
        // missing entries; the set's map is modified in place, and a null set result is returned
        // as null without merging.
        if(childResultMap != null && child2ResultMap != null && !child2ResultMap.isEmpty()){
            for(Map.Entry<String,Set<String>> entry : child2ResultMap.entrySet()){
                Set<String> members = childResultMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                members.addAll(entry.getValue());
            }
        }
        return childResultMap;
    }
}
