/*
 * Handles the callback from an electronic signature service once one party has signed a contract.
 * `notify` checks the arguments and loads the bill by number and form id. It then calls
 * `updateSignStatus`, which moves the sign status along according to whether an organisation or a
 * business partner signed and saves it together with the sign date. For the purchase forms whose
 * supplier collaborates, it then relays the new status through `CooperateServiceExecutor`. The
 * class-name checks `isPur` and `isSal` decide which signer counts as the first party.
 */
package kd.scmc.conm.mservice.elecsign;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.HttpClientHelper;
import kd.scmc.conm.business.service.cooperate.impl.CooperateServiceExecutor;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import kd.scmc.conm.mservice.api.elecsign.IElectronicSignNotifyService;

/**
 * @description: 电子签章回调服务实现类
 */
public class ElectronicSignNotifyService implements IElectronicSignNotifyService {

    private static Log logger = LogFactory.getLog(ElectronicSignNotifyService.class);



    /**
     * 更新单据签章状态，并按签章状态进行协同同步
     * @param argMap
     *           isSuccess    是否成功
     *           contractNo   单据编号
     *           formId       单据标识
     *           signer       签署方
     *           createTime   签署日期
     *           fileUrl      文件的云端文件服务URL
     */
    @Override
    public void notify(Map<String, Object> argMap) {
        logger.info("回调合同管理成功");
        Boolean isSuccess = (Boolean) argMap.get("isSuccess");
        String contractNo = (String) argMap.get("contractNo");
        String formId = (String) argMap.get("formId");
        DynamicObject signer = (DynamicObject) argMap.get("signer");
        // `createTime` must arrive as a string of epoch milliseconds, and it becomes both the sign
        // date and the sync time.
        Long time = Long.valueOf((String) argMap.get("createTime"));
        Date createTime = new Date(time);
        String remoteFileUrl = (String) argMap.get("fileUrl");
        logger.info("回调参数："+isSuccess+",billNo:"+contractNo+",formId:"+formId+",remoteUrl:"+remoteFileUrl+",createDate:"+argMap.get("createTime"));


        // A failed signing, or a missing contract number or form id, stops processing before any
        // bill is loaded.
        if (!(isSuccess&& StringUtils.isNotEmpty(contractNo)&&StringUtils.isNotEmpty(formId))){
            throw new KDBizException(ResManager.loadKDString("回调合同管理参数缺失。","ElectronicSignNotifyService_2",
                    "scmc-conm-mservice", new Object[0]));
        }

        QFilter billnoFilter = new QFilter("billno", "=", contractNo);
        DynamicObject contract = BusinessDataServiceHelper.loadSingleFromCache(formId,
                new QFilter[]{billnoFilter});
        if (contract == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "ElectronicSignNotifyService_0", "scmc-conm-mservice", new Object[0]));
        }

        logger.info("开始更新签章状态");
        // The status is updated and saved first, so the status read just below is the new one that
        // drives the sync.
        updateSignStatus(contract, signer,createTime);



        String signstatus = contract.getString("signstatus");
        // Only the three purchase form ids are relayed, and only when the contract's supplier has
        // `issuppcolla` set. Sales contracts update their status and stop there.
        if ("conm_purcontract".equals(formId)||"conm_pursupagrt".equals(formId)||"conm_purendagrt".equals(formId)){
            boolean isSuppcolla = contract.getBoolean("supplier.issuppcolla");
            if (isSuppcolla){
                String subfix="";
                // "E" is relayed as `sign-parta`, "D" as `sign-partb` and "B" as `sign-finish`.
                // Any other status leaves the suffix empty, and no sync happens.
                if ("E".equalsIgnoreCase(signstatus)){
                    subfix="parta";
                }else if ("D".equalsIgnoreCase(signstatus)){
                    subfix="partb";
                }else if ("B".equalsIgnoreCase(signstatus)){
                    subfix="finish";
                }
                if (StringUtils.isNotEmpty(subfix)){
                    logger.info("开始调用协同微服务，formId:"+formId +",编号："+contractNo+",optype:"+"sign-"+subfix);
                    // The sync is attributed to the current request user, not to the signer. A
                    // failed response throws and aborts the callback.
                    CooperateResponse response = CooperateServiceExecutor.sync(Collections.singletonList(contract), formId, "sign-" + subfix, RequestContext.get().getCurrUserId(), createTime);
                    if (response!=null&&!response.isSuccess()){
                        throw new KDBizException(response.getMsg());
                    }
                }

            }
        }
    }

    /**
     * Works out the next sign status from the current one and the signer's entity type. For a
     * purchase bill, `bos_org` is the first party and `bd_bizpartner` the second; sales bills swap
     * them. For example, a purchase contract at "F" signed by `bos_org` becomes "E", and a later
     * `bd_bizpartner` signature makes it "B".
     */
    private void updateSignStatus(DynamicObject contract,DynamicObject signer,Date createTime){
        String role = signer.getDataEntityType().getName();
        String entity = contract.getDynamicObjectType().getName();
        String signStatus = contract.getString("signstatus");
        //F-未签署,E-甲方已签署,D-乙方已签署,B-双方已签署
        switch (signStatus){
            case "F":
                if (isPur(entity)){
                    if ("bos_org".equals(role)){
                        signStatus="E";
                    }else if ("bd_bizpartner".equals(role)){
                        signStatus="D";
                    }
                }else if (isSal(entity)){
                    if ("bos_org".equals(role)){
                        signStatus="D";
                    }else if ("bd_bizpartner".equals(role)){
                        signStatus="E";
                    }
                }
                break;
            case "E":
                // From "E", only the signature of the other party completes the bill. The same
                // party signing again leaves it at "E".
                if (isPur(entity)&&"bd_bizpartner".equals(role)||isSal(entity)&&"bos_org".equals(role)){
                    signStatus="B";
                }
                break;
            case "D":
                if (isPur(entity)&&"bos_org".equals(role)||isSal(entity)&&"bd_bizpartner".equals(role)){
                    signStatus="B";
                }
                break;
            default:
                break;
        }
        // The status and sign date are saved even when no transition applied, so a repeated
        // signature still refreshes the date.
        contract.set("signstatus", signStatus);
        contract.set("signdate", createTime);
        SaveServiceHelper.update(contract);

    }

    /**
     * Fetches the remote file as a stream and stores it under `fileName` in the common temp-file
     * cache. It returns the cache URL after passing it through session encryption.
     */
    private String downloadAsTempFile(String remoteFileUrl ,String fileName){
        //根据云端文件服务路径获取文件流
        InputStream inputStream =HttpClientHelper.getInputStreamByWebUrl(remoteFileUrl);
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = fileCache.saveAsUrl(fileName, inputStream, 20000);
        tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
        return tempUrl;
    }

    /**
     * Names are compared case-insensitively. An entity in neither list causes no transition from
     * "F".
     */
    private boolean isSal(String entity){
        return "conm_salcontract".equalsIgnoreCase(entity)||"conm_salendagrt".equalsIgnoreCase(entity)||"conm_salsupagrt".equalsIgnoreCase(entity);
    }

    private boolean isPur(String entity){
        return "conm_purcontract".equalsIgnoreCase(entity)||"conm_purendagrt".equalsIgnoreCase(entity)||"conm_pursupagrt".equalsIgnoreCase(entity);
    }
}
