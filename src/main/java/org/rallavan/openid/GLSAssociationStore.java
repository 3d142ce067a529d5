/*
 * Keeps OpenID consumer associations in storage, letting the openid4java store interface, which
 * expects synchronous calls, work over storage calls that report through callbacks. Each saved
 * association is written twice under host-scoped ids built from the URL-encoded provider URL: a
 * "unique" id that also includes the encoded handle, and an "op" id holding the latest association
 * for that provider. Load and remove use the "op" id when the handle is null and the "unique" id
 * otherwise, then block for up to five seconds until the callback fires. Every operation uses the
 * transaction manager's current unit of work, so one must be active when these methods are called.
 */
package org.rallavan.openid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.flasck.jvm.FLEvalContext;
import org.openid4java.association.Association;
import org.openid4java.consumer.ConsumerAssociationStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.ConsumerAssociation;
import org.rallavan.openid.fl.JVMConsumerAssociation;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.StringUtil;

public class GLSAssociationStore implements ConsumerAssociationStore {
	private final Logger logger = LoggerFactory.getLogger("CouchbaseAssociationStore");
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final TxManager txmanager;

	public GLSAssociationStore(@Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("txmanager") TxManager txmanager) {
		this.storage = storage;
		this.factory = factory;
		this.txmanager = txmanager;
	}

	@Override
	public void save(String opUrl, Association assoc) {
		// The current unit of work must be a GLUnitOfWork; its UOWHost trait supplies the host
		// that scopes both ids.
		GLUnitOfWork uow = (GLUnitOfWork) txmanager.currentUOW();
		String handle = assoc.getHandle();
		try {
			String eou = URLEncoder.encode(opUrl, "UTF-8");
			final ZiId uniqueId = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "unique", eou+"/"+URLEncoder.encode(handle, "UTF-8"));
			final ZiId commonId = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "op", eou);
			logger.info("Saving association for " + opUrl + " and " + handle + " in " + uniqueId);
			List<Throwable> errs = new ArrayList<>();
			// The latch counts two completions, one for each replace call below. The shared
			// handler counts down on success, error and already-exists alike, so every outcome
			// releases it.
			CountDownLatch cdl = new CountDownLatch(2);
			TDACreateHandler handler = new TDACreateHandler() {
				@Override
				public void success() {
					cdl.countDown();
				}
				
				@Override
				public void error(Throwable ex) {
					errs.add(ex);
					cdl.countDown();
				}
				
				@Override
				public void alreadyExists() {
					errs.add(new RuntimeException("already exists"));
					cdl.countDown();
				}
			};
			// Each write gets its own ConsumerAssociation built from the same values.
			replace(uow, uniqueId.toString(), makeCA(uow, opUrl, assoc, handle, eou), handler);
			replace(uow, commonId.toString(), makeCA(uow, opUrl, assoc, handle, eou), handler);
			try {
				// await returns false when both callbacks have not fired within five seconds. That
				// case and an interruption are both logged as a timeout and rethrown wrapped.
				if (!cdl.await(5, TimeUnit.SECONDS))
					throw new TimeoutException();
			} catch (Exception ex) {
				logger.error("timed out waiting to create an association");
				throw WrappedException.wrap(ex);
			}
			// Only the first collected error is logged and rethrown.
			if (!errs.isEmpty()) {
				logger.error("could not save association for " + opUrl + " and " + handle, errs.get(0));
				throw WrappedException.wrap(errs.get(0));
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("error", e);
		}
	}

	/**
	 * Deletes any record at id before creating it, so the create does not report alreadyExists for
	 * an earlier save. The create runs whether the delete succeeded or failed, and its outcome
	 * goes to the caller's handler.
	 */
	private void replace(UnitOfWork uow, String id, ConsumerAssociation ca, TDACreateHandler handler) {
		storage.delete(uow, id, new TDADeleteHandler() {
			@Override
			public void success() {
				storage.create(uow, id, ca, handler);
			}

			@Override
			public void error(Throwable ex) {
				storage.create(uow, id, ca, handler);
			}
		});
	}

	/**
	 * The op URL stored is the encoded form eou; the raw opUrl appears only in the log.
	 */
	private ConsumerAssociation makeCA(FLEvalContext cx, String opUrl, Association assoc, String handle, String eou) {
		ConsumerAssociation ca = new JVMConsumerAssociation(cx);
		ca.setOpUrl(eou);
		ca.setHandle(handle);
		if (assoc.getType() != null)
			ca.setType(assoc.getType());
		ca.setExpiry(assoc.getExpiry());
		if (handle.equals(" ")) {
			logger.warn("Association failed for " + opUrl + " and " + eou + " with " + handle);
			ca.setMacKey("<none>");
		} else
			ca.setMacKey(StringUtil.hex(assoc.getMacKey().getEncoded()));
		return ca;
	}

	@Override
	public Association load(String opUrl) {
		// A null handle selects the "op" record, which holds the latest association saved for this
		// provider.
		return load(opUrl, null);
	}

	@Override
	public synchronized Association load(String opUrl, String handle) {
		try {
			final UnitOfWork cx = txmanager.currentUOW();
			String eou = URLEncoder.encode(opUrl, "UTF-8");
			ZiId id;
			if (handle == null)
				id = factory.simple("openidconsumer", ((UOWHost)cx.trait(UOWHost.class)).host, "op", eou);
			else
				id = factory.simple("openidconsumer", ((UOWHost)cx.trait(UOWHost.class)).host, "unique", eou+"/"+URLEncoder.encode(handle, "UTF-8"));
			logger.info("Attempting to load " + id +" for " + opUrl + " and " + handle);
			// The retrieve callbacks complete this future, so the synchronous caller can wait on
			// asynchronous storage.
			CompletableFuture<Association> ret = new CompletableFuture<>();
			storage.retrieve(cx, id.toString(), new TDARetrieveHandler() {
				@Override
				public void notfound() {
					logger.info("did not find " + id);
					ret.complete(null);
				}

				@SuppressWarnings("unchecked")
				@Override
				public <T> void found(RetrievedObject<T> retrieved) {
					logger.info("found " + id + " completing " + ret);
					ret.complete(makeAssociation((ConsumerAssociation) retrieved.object()));
				}
				
				@Override
				public void error(Throwable ex) {
					logger.error("error retrieving association", ex);
					ret.completeExceptionally(ex);
				}
			});
			logger.info("Blocking on " + ret + " to allow storage to be async but openid not");
			// A timeout, an interruption or a storage error (arriving as ExecutionException) is
			// caught below, logged and returned as null, just like a record that was not found.
			Association assoc = ret.get(5, TimeUnit.SECONDS);
			if (assoc == null)
				logger.info("No association found for " + opUrl + " and " + handle);
			else
				logger.info("Returning Association[" + assoc.getHandle() + "] for " + opUrl + " and " + handle);
			return assoc;
		} catch (UnsupportedEncodingException | InterruptedException | ExecutionException  | TimeoutException e) {
			logger.error("error", e);
			return null;
		}
	}

	/**
	 * Only HMAC-SHA256 records are rebuilt. Any other type, including null, yields null, so load
	 * then reports no association.
	 */
	private Association makeAssociation(ConsumerAssociation ca) {
		if (ca == null)
			return null;
		final String type = ca.getType();
		logger.info("make association called with " + ca + "; type = " + type);
		if ("HMAC-SHA256".equals(type))
			return Association.createHmacSha256(ca.getHandle(), StringUtil.fromHex(ca.getMacKey()),
					ca.getExpiry());
		else
			logger.info("Cannot reconstitute association of type " + type);
		return null;
	}

	@Override
	public void remove(String opUrl, String handle) {
		try {
			final UnitOfWork uow = txmanager.currentUOW();
			String eou = URLEncoder.encode(opUrl, "UTF-8");
			final ZiId id;
			if (handle == null)
				id = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "op", eou);
			else
				id = factory.simple("openidconsumer", ((UOWHost)uow.trait(UOWHost.class)).host, "unique", eou+"/"+URLEncoder.encode(handle, "UTF-8"));
			logger.info("Removing association for " + opUrl + " and " + handle);
			// One count for the single delete; both callbacks count down.
			CountDownLatch cdl = new CountDownLatch(1);
			storage.delete(uow, id.toString(), new TDADeleteHandler() {
				@Override
				public void success() {
					cdl.countDown();
				}

				@Override
				public void error(Throwable ex) {
					logger.error("error deleting " + id);
					cdl.countDown();
				}
			});
			// remove returns once the delete reports or after five seconds, whichever comes first;
			// neither outcome is passed to the caller.
			cdl.await(5, TimeUnit.SECONDS);
		} catch (UnsupportedEncodingException | InterruptedException e) {
			logger.error("error", e);
		}
	}
}
