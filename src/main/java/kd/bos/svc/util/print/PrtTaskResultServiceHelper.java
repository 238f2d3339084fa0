/*
 * Persists and loads print task results: temporary ones as JSON in the shared region cache,
 * permanent ones as a bos_print_result record with bos_print_result_detail entry rows.
 * getPrtResult tries the cache and falls back to the database, unless the caller names the store.
 * loopGetPrtResult polls the cache until a wanted attachment appears. Either read rebuilds a
 * PrtTaskResult, and a cache read always comes back flagged temporary.
 */
package kd.bos.svc.util.print;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.acl.AclAdapter;

/**
 * 获取打印结果明细
 */
public class PrtTaskResultServiceHelper {

	private static Log log = LogFactory.getLog(PrtTaskResultServiceHelper.class);
	/**
	 * Same region name as PrintFileUtil, which stores temporary results here keyed by bare taskId.
	 */
	private static DistributeSessionlessCache distributeCache = AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion");
	private static final String PRTRESULT_FORMID = "bos_print_result";
	private static final String PRTRESULT_DETAIL_FORMID = "bos_print_result_detail";

	public static PrtTaskResult getPrtResult(String taskId) {
		// getPrtResultFromDb never returns null, so an unknown numeric taskId yields a result
		// holding only the taskId; a non-numeric one missing from the cache throws
		// NumberFormatException.
		PrtTaskResult prtTaskResult = getPrtResultFromCache(taskId);
		if (prtTaskResult == null) {
			prtTaskResult = getPrtResultFromDb(taskId);
		}
		return prtTaskResult;
	}

	public static PrtTaskResult getPrtResult(String taskId, boolean isTemp) {
		if (isTemp) {
			return getPrtResultFromCache(taskId);
		} else {
			return getPrtResultFromDb(taskId);
		}
	}

	/**
	 * 循环从缓存获取任务信息及对应文件信息，直到找到文件或超时
	 * @param attachId 文件路径attachId
	 * @param loopTimeMillis 循环超时时间/大于0则循环，单位毫秒
	 * @return 任务信息及对应文件信息，未获取到时对应项为null
	 */
	public static Tuple<PrtTaskResult, PrtTaskResult.Attach> loopGetPrtResult(String attachId, long loopTimeMillis) {
		// attachId serves both as the cache key for the task and as the attachment id to look for,
		// so it matches only results saved under a taskId equal to it; with loopTimeMillis of 0 or
		// less the loop never runs and both tuple items are null.
		PrtTaskResult prtResult = null;
		PrtTaskResult.Attach attach = null;
		long startTime = System.currentTimeMillis();
		int tryNum = 0;
		while (System.currentTimeMillis() - startTime < loopTimeMillis) {
			prtResult = getPrtResult(attachId, true);
			tryNum++;
			// Backs off 100, 200, ... ms between misses, capped at 1000 ms from the tenth try
			// onward; an interrupt is logged, kept on the thread and ends the polling.
			if (prtResult == null) {
				try {
					//随着循环次数->1000
					Thread.sleep(Math.min(100 * tryNum, 1000));
				} catch (InterruptedException e) {
					log.error(e);
					Thread.currentThread().interrupt();
					break;
				}
				continue;
			}
			attach = prtResult.getAttach().stream().filter((f) -> {
				return attachId.equals(f.getAttachId());
			}).findAny().orElse(null);
			// A task found without the attachment is polled again with no sleep until time runs
			// out, and then the last task read is returned with a null attach.
			if (attach != null) {
				break;
			}
		}
		return Tuple.create(prtResult, attach);
	}

	public static void savePrtResult(PrtTaskResult prtTaskResult) {
		// Temporary results never reach the database; the whole result, attachments included, is
		// cached as JSON under its taskId.
		if (prtTaskResult.isTemp()) {
			distributeCache.put(prtTaskResult.getTaskId(), SerializationUtils.toJsonString(prtTaskResult),7200);
			return;
		}
		String taskId = prtTaskResult.getTaskId();
		// Permanent results need a numeric taskId, which doubles as the record's primary key.
		long pkId = Long.parseLong(taskId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, PRTRESULT_FORMID);
		// Header fields are written only for a new record, and blank optional fields stay unset;
		// an existing record only gets a new ext and new detail rows.
		if (dynamicObject == null) {
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(PRTRESULT_FORMID);
			dynamicObject.set("id", pkId);
			dynamicObject.set("taskid", taskId);
			dynamicObject.set("creator", prtTaskResult.getUserId());
			dynamicObject.set("org", prtTaskResult.getOrgId());
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("appid", prtTaskResult.getAppId());
			dynamicObject.set("formid", prtTaskResult.getFormId());
			dynamicObject.set("disktype", prtTaskResult.getDiskType());
			if (!StringUtils.isBlank(prtTaskResult.getTaskName())) {
				dynamicObject.set("taskname", prtTaskResult.getTaskName());
			}
			if (!StringUtils.isBlank(prtTaskResult.getExtType())) {
				dynamicObject.set("exptype", prtTaskResult.getExtType());
			}
			if (!StringUtils.isBlank(prtTaskResult.getServiceN())) {
				dynamicObject.set("servicen", prtTaskResult.getServiceN());
			}
			if (!StringUtils.isBlank(prtTaskResult.getPrinter())) {
				dynamicObject.set("printer", prtTaskResult.getPrinter());
			}
			if (!StringUtils.isBlank(prtTaskResult.getStatus())) {
				dynamicObject.set("status", prtTaskResult.getStatus());
			}
		}

		// An empty extMap leaves any previously stored ext in place.
		if (!CollectionUtils.isEmpty(prtTaskResult.getExtMap())){
			dynamicObject.set("ext", SerializationUtils.toJsonString(prtTaskResult.getExtMap()));
		}

		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(PRTRESULT_DETAIL_FORMID);
		List<PrtTaskResult.Attach> detailList = prtTaskResult.getAttach();
		//保存打印结果文件
		if (detailList != null && detailList.size() > 0) {
			//追加明细行，序号接在已有行之后
			int size = dynamicObjectCollection.size() + 1;
			MainEntityType dataEntityType = (MainEntityType) dynamicObject.getDataEntityType();
			EntityType entityType = dataEntityType.getAllEntities().get(PRTRESULT_DETAIL_FORMID);
			for (PrtTaskResult.Attach detail : detailList) {
				// Rows are built from the detail entity type so they fit the collection; attachId
				// is not written, because on read the row's own id becomes the attachId.
				DynamicObject entryObj = new DynamicObject(entityType, null);

				entryObj.set("seq", size);
				entryObj.set("filename", detail.getFileName());
				entryObj.set("filepath", detail.getFilePath());
				entryObj.set("filetype", detail.getFileType());
				entryObj.set("source", detail.getSource());
				dynamicObjectCollection.add(entryObj);
				size++;
			}
		}
		// Saved in a new transaction of its own, so it commits independently of any transaction
		// the caller is in.
		try (TXHandle h = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
		}
	}

	/**
	 * 获取缓存数据
	 * @param taskId
	 * @return
	 */
	private static PrtTaskResult getPrtResultFromCache(String taskId) {
		String str = distributeCache.get(taskId);
		if (StringUtils.isNotBlank(str)) {
			PrtTaskResult printResult = SerializationUtils.fromJsonString(str, PrtTaskResult.class);
			// Forced after parsing, so a cached result reports itself temporary whatever flag was
			// serialized.
			printResult.setTemp(true);
			return printResult;
		}
		return null;
	}

	/**
	 * 从数据库获取数据
	 * @param taskId
	 * @return
	 */
	private static PrtTaskResult getPrtResultFromDb(String taskId) {
		PrtTaskResult prtTaskResult = new PrtTaskResult();
		prtTaskResult.setTaskId(taskId);
		long pkId = Long.parseLong(taskId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, PRTRESULT_FORMID);
		// A missing record returns a result with only taskId set rather than null, so every other
		// field, userId included, is blank.
		if (dynamicObject == null) {
			return prtTaskResult;
		}

		prtTaskResult.setFormId(dynamicObject.getString("formid"));
		prtTaskResult.setAppId(dynamicObject.getString("appid"));
		// org and creator are read from their _id columns and turned into strings, so a missing
		// value becomes the text 'null'.
		prtTaskResult.setOrgId(String.valueOf((Object) dynamicObject.get("org_id")));
		prtTaskResult.setUserId(String.valueOf((Object) dynamicObject.get("creator_id")));
		prtTaskResult.setDiskType(dynamicObject.getString("disktype"));
		prtTaskResult.setTaskName(dynamicObject.getString("taskname"));
		prtTaskResult.setExtType(dynamicObject.getString("exptype"));
		prtTaskResult.setServiceN(dynamicObject.getString("servicen"));
		prtTaskResult.setPrinter(dynamicObject.getString("printer"));
		prtTaskResult.setStatus(dynamicObject.getString("status"));

		String ext = dynamicObject.getString("ext");
		if (StringUtils.isNotBlank(ext)) {
			Map<String, String> extMap = SerializationUtils.fromJsonString(ext, Map.class);
			prtTaskResult.setExtMap(extMap);
		}
		// Each detail row becomes an Attach whose attachId is the row id; filetype is saved but
		// not read back here.
		DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(PRTRESULT_DETAIL_FORMID);
		for (DynamicObject obj : collection) {
			PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
			attach.setFilePath(obj.getString("filepath"));
			attach.setAttachId(String.valueOf((Object) obj.get("id")));
			attach.setSource(obj.getString("source"));
			attach.setFileName(obj.getString("filename"));
			prtTaskResult.addAttach(attach);
		}

		return prtTaskResult;
	}

}
