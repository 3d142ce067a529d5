/*
 * Detects replayed OpenID nonces by trying to create a storage record whose id combines the
 * URL-encoded provider URL and nonce, scoped to the current unit of work's host. If the create
 * finds the record already there, the nonce is reported as seen. A successful create or a storage
 * error both report it as new (0). The call waits up to five seconds for the callback, and any
 * failure, including a timeout, is rethrown wrapped.
 */
package org.rallavan.openid;

import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.openid4java.consumer.AbstractNonceVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.JVMNonce;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

public class GLSNonceVerifier extends AbstractNonceVerifier {
	private final Logger logger = LoggerFactory.getLogger("SecurityStore");
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final TxManager txmanager;

	public GLSNonceVerifier(@Param("txmanager") TxManager txmanager, @Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory) {
		// The superclass receives 60 as the maximum nonce age in seconds.
		super(60);
		this.txmanager = txmanager;
		this.storage = storage;
		this.factory = factory;
	}

	@Override
	protected int seen(Date whenSeen, String opUrl, String nonce) {
		GLUnitOfWork zu = (GLUnitOfWork) txmanager.currentUOW();
		try {
			ZiId uniqueId = factory.simple("openidconsumer", ((UOWHost)zu.trait(UOWHost.class)).host, "nonces", URLEncoder.encode(opUrl, "UTF-8")+"/"+URLEncoder.encode(nonce, "UTF-8"));
			CompletableFuture<Integer> ret = new CompletableFuture<>();
			// The stored value is a time 60000 ms (one minute) from now, the same span as the age
			// passed to the superclass.
			storage.create(zu, uniqueId.toString(), new JVMNonce(zu).setNonce(new Date(new Date().getTime() + 60000)),
					new TDACreateHandler() {
						@Override
						public void success() {
							logger.info("Created new nonce");
							ret.complete(0);
						}
						@Override
						public void error(Throwable ex) {
							logger.error("Error saving nonce", ex);
							// An error still completes with 0, the same result as a freshly
							// created nonce.
							ret.complete(0);
						}
						@Override
						public void alreadyExists() {
							logger.info("Reporting nonce as previously seen");
							ret.complete(SEEN);
						}
						
					});
			return ret.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			throw WrappedException.wrap(e);
		}

	}
}
