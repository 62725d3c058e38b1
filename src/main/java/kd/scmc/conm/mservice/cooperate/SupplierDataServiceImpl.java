/*
 * Applies changes pushed from the supplier side of a collaboration channel to purchase contract
 * and agreement bills. The bill types handled are listed in a static set, and `operateMap` turns
 * confirmation operations into status codes. `cooperate` forwards a business-valid event for a
 * change bill back through `CooperateServiceExecutor`. `fileSync` rebuilds the bill's attachment
 * entry rows through `attachSync` and then saves the bill. `operateInfoSync` sets the confirm
 * status, confirmer and confirm date on a batch of bills.
 */
package kd.scmc.conm.mservice.cooperate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.conm.business.service.cooperate.impl.CooperateServiceExecutor;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.mservice.api.cooperate.ICooperateDataService;

/**
 * @description: 供网服务-供方数据服务协同服务
 */

public class SupplierDataServiceImpl implements ICooperateDataService {

    /**
     * Entry collection on the bill that holds one row per attachment group. Each row keeps its own
     * multi-file `attachment` collection and a `mappingid` that links it to the sender's row.
     */
    private static final String entryEntity="attachmententry";

    private static final String attachmentField="attachment";

    private static final String sourceEntryIdField="mappingid";

    /**
     * Bill types that `fileSync` and `operateInfoSync` act on. A call for any other entity returns
     * without loading or saving anything.
     */
    private static final HashSet<String> entitySet = new HashSet<>(10);

    /**
     * Maps an incoming operation type to the code stored in `confirmstatus`. An operation type
     * missing from this map leaves the status untouched.
     */
    private static final HashMap<String,String> operateMap = new HashMap<>(10);


    /**
     * static 初始化
     */
    static {
        entitySet.add("conm_purcontract");
        entitySet.add("conm_xpurcontract");
        entitySet.add("conm_pursupagrt");
        entitySet.add("conm_purendagrt");

        operateMap.put("unconfirm","A");
        operateMap.put("confirm","B");
        operateMap.put("reject","C");
        operateMap.put("consult","D");
    }




    /**
     * 增量单据同步
     *
     * @param entity 单据标识
     * @param billNo 订单编号
     * @param opType 动作类型
     * @param operator 操作人
     */

    @Override
    public void cooperate(String entity, String billNo, String opType, Long operator) {
        // Only a business-valid event on a purchase contract change bill is handled. Every other
        // entity and operation pair is ignored without error.
        if ("conm_xpurcontract".equalsIgnoreCase(entity)&&"bizvalid".equalsIgnoreCase(opType)){
            // The change bill is found by its `changebillno` rather than by primary key. If no
            // bill matches, the method returns quietly.
            DynamicObject xbill = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{new QFilter("changebillno","=",billNo)});
            if (xbill!=null){
                // The event is relayed under the operation name `xbizvalid`, with the bill's own
                // `validdate` as the operation time. A response that reports failure is rethrown
                // as a business exception carrying its message.
                CooperateResponse response = CooperateServiceExecutor.sync(Collections.singletonList(xbill), entity, "xbizvalid",operator, xbill.getDate("validdate"));
                if (response!=null&&!response.isSuccess()){
                    throw new KDBizException(response.getMsg());
                }
            }
        }
    }

    /**
     * 附件同步
     *
     * @param entity 单据标识
     * @param pkId 主键id
     * @param opType 动作类型
     * @param operator 操作人
     * @param time 操作时间
     * @param fileInfos 附件信息
     */
    @Override
    public void fileSync(String entity, Object pkId, String opType, Long operator, Date time, List<Map<String, Object>> fileInfos) {
        if (entitySet.contains(entity)){
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entity);
            if (bill!=null){
                // `attachSync` edits the loaded bill only in memory, so the explicit save is what
                // persists the rebuilt attachment rows. Any other operation type loads the bill
                // and saves nothing.
                if ("attachSync".equals(opType)){
                    attachSync(bill, fileInfos);
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                }
            }
        }
    }

    /**
     * 操作信息同步
     *
     * @param entityName 单据标识
     * @param pkArray 主键id
     * @param opType 动作类型
     * @param operator 操作人
     * @param time 操作时间
     */
    @Override
    public void operateInfoSync(String entityName, Object[] pkArray, String opType, Long operator, Date time) {
        if (entitySet.contains(entityName)){
            DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityName);
            DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray, type);
            if (!ObjectUtils.isEmpty(bills)){
                // For example, `confirm` maps to "B", and every loaded bill gets that code. An
                // operation type not in the map skips the loop entirely.
                String confirmStatus = operateMap.get(opType);
                if (confirmStatus !=null){
                    for (DynamicObject bill:bills){
                        bill.set("confirmstatus", confirmStatus);
                        // Going back to the unconfirmed value clears the confirmer and confirm
                        // date. Every other status records the operator and time passed in.
                        if (BizConfirmStatusEnum.UNCONFIRM.getValue().equals(confirmStatus)){
                            bill.set("confirmer",null);
                            bill.set("confirmdate",null);
                        }else {
                            bill.set("confirmer",operator);
                            bill.set("confirmdate", time);
                        }

                    }

                }
                // The update runs whenever bills were loaded, even when the operation type matched
                // nothing. In that case the bills are written back unchanged.
                SaveServiceHelper.update(bills);
            }
        }
    }

    /**
     * Merges the sender's attachment list into the bill's entry rows. The merge touches only rows
     * whose `attachsource` is "B", the value `setEntryOtherField` writes, so rows from other
     * sources are never altered or removed.
     */
    private void attachSync(DynamicObject bill, List<Map<String, Object>> fileInfos){
        DynamicObjectCollection attachEntry = bill.getDynamicObjectCollection(entryEntity);
        List<Object> sourceEntryIds = new ArrayList<>();
        if (fileInfos != null) {
            for (Map<String, Object> fileInfo : fileInfos) {
                //只处理接收到的附件
                String position = (String) fileInfo.get("position");
                // File infos for any other position are skipped, and their `mappingId` is not
                // recorded. Because of this, the matching "B" rows are deleted by the final
                // `removeIf`.
                if (attachmentField.equals(position)) {
                    @SuppressWarnings("unchecked")
                    Set<Object> attachIds = (Set<Object>) fileInfo.get("attachIds");
                    // Every accepted mapping id is collected here, and this list decides which "B"
                    // rows survive the cleanup at the end.
                    Object entryId = fileInfo.get("mappingId");
                    sourceEntryIds.add(entryId);
                    //1、对应系统中当前已存在的单据体数据里存在这一行
                    boolean hasEntry = false;
                    for (DynamicObject entry : attachEntry) {
                        Object sourceEntryId = entry.get(sourceEntryIdField);
                        String attachSource = entry.getString("attachsource");
                        // The loop does not stop at the first match. If several "B" rows share the
                        // same mapping id, each of them is rewritten from this file info.
                        if (sourceEntryId != null && "B".equals(attachSource) && sourceEntryId.equals(entryId)) {
                            hasEntry = true;
                            //删掉多余的附件
                            //增加本次新增的附件
                            if (attachIds != null && attachIds.size() > 0) {
                                DynamicObjectCollection attachments = entry.getDynamicObjectCollection(attachmentField);
                                for (Object attachId : attachIds) {
                                    boolean hasAttach = false;
                                    // Each pass drops any file not in `attachIds` and marks
                                    // whether the current id is already present. For example, with
                                    // existing files {1,2} and incoming {2,3}: the pass for 2
                                    // removes 1 and finds 2; the pass for 3 finds nothing and adds
                                    // 3, leaving {2,3}.
                                    Iterator<DynamicObject> iterator = attachments.iterator();
                                    while (iterator.hasNext()) {
                                        DynamicObject attachment = iterator.next();
                                        DynamicObject baseDataId = attachment.getDynamicObject("fbasedataid");
                                        Object pkValue = baseDataId.getPkValue();
                                        if (!attachIds.contains(pkValue)) {
                                            iterator.remove();
                                        } else {
                                            if (attachId.equals(pkValue)) {
                                                hasAttach = true;
                                            }
                                        }
                                    }
                                    if (!hasAttach) {
                                        DynamicObject newFile = attachments.addNew();
                                        newFile.set("fbasedataid", attachId);
                                    }
                                }
                            } else {
                                //清空附件
                                entry.set(attachmentField, null);
                            }
                            //根据字段顺序设置其余字段
                            setEntryOtherField(entry, fileInfo);
                        }
                    }
                    //2、系统单据中当前行不存在，增加这一行数据
                    if (!hasEntry) {
                        // A new row is added when no "B" row carries this mapping id.
                        DynamicObject entry = attachEntry.addNew();
                        // The size is read after `addNew`, so it already counts the new row. The
                        // row therefore gets the next 1-based sequence number at the end of the
                        // entry.
                        entry.set("seq", attachEntry.size());
                        //增加附件
                        DynamicObjectCollection attachment = entry.getDynamicObjectCollection(attachmentField);
                        // A null id set leaves the new row with no files, though its other fields
                        // are still filled in.
                        if (attachIds != null) {
                            for (Object fileId : attachIds) {
                                DynamicObject newFile = attachment.addNew();
                                newFile.set("fbasedataid", fileId);
                            }
                        }
                        //根据字段顺序设置其余字段
                        setEntryOtherField(entry, fileInfo);
                    }
                }
            }
        }
        //删除对方不存在的行
        attachEntry.removeIf(entry -> {
            // A "B" row whose mapping id was not received in this call is removed. When
            // `fileInfos` is null the list is empty, so every "B" row that has a mapping id goes.
            Object sourceEntryId = entry.get(sourceEntryIdField);
            String attachsource = entry.getString("attachsource");
            return sourceEntryId != null && "B".equals(attachsource) && !sourceEntryIds.contains(sourceEntryId);
        });
    }

    /**
     * Copies the descriptive fields from the file info onto the row and stamps it with source "B".
     * That stamp is what lets later syncs match the row again by `mappingid`.
     */
    private void setEntryOtherField(DynamicObject entry, Map<String, Object> fileInfo) {
        entry.set("attachname", fileInfo.get("attachName"));
        entry.set("attachsource", "B");
        entry.set("uploader", fileInfo.get("uploader"));
        entry.set("isconsultrecord", fileInfo.get("isconsult"));
        entry.set("attachcomment", fileInfo.get("remark"));
        entry.set("uploadtime", fileInfo.get("uploadTime"));
        entry.set("mappingid", fileInfo.get("mappingId"));
    }




}
