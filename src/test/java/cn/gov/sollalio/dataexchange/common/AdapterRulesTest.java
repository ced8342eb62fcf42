/*
 * Checks, without any server, the rules in AdapterUtils, AdapterExceptionHandler and AuditLogUtil
 * that the adapter's replies and audit lines depend on: which replies count as empty or as errors,
 * how the SOAP return is split and unescaped, how CDATA terminators are rewritten, where error
 * texts come from, and whether audit times format correctly from concurrent threads.
 */
package cn.gov.sollalio.dataexchange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.gov.sollalio.dataexchange.exception.AdapterEmptyResponse;
import cn.gov.sollalio.dataexchange.exception.AdapterException;
import cn.gov.sollalio.dataexchange.exception.AdapterExceptionHandler;
import cn.gov.sollalio.dataexchange.exception.ExternalErrorResponse;
import cn.gov.sollalio.dataexchange.log.AuditLogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class AdapterRulesTest {

	@Test
	public void tellsEmptyAndErrorReplies() {
		String empty = new AdapterEmptyResponse().toXml();
		// null, a blank string and the literal "NULL" all count as empty, and so does the
		// EmptyResponse text.
		assertTrue(AdapterUtils.isEmptyXml(null) && AdapterUtils.isEmptyXml(" ") && AdapterUtils.isEmptyXml("NULL"));
		assertTrue(AdapterUtils.isEmptyXml(empty));
		assertFalse(AdapterUtils.isEmptyXml("<a/>"));

		ExternalErrorResponse error = new AdapterExceptionHandler().handleAdapterException(new AdapterException("AD_00_0010", "x", null));
		assertTrue(AdapterUtils.isErrorXml(error.toXml()));
		assertFalse(AdapterUtils.isErrorXml(empty) || AdapterUtils.isErrorXml(null) || AdapterUtils.isErrorXml("<a/>"));
	}

	@Test
	public void splitsTheEscapedSoapBody() {
		String begin = AdapterConstants.KEY_ESB_RETURN_FLAG_BEGIN;
		String end = AdapterConstants.KEY_ESB_RETURN_FLAG_END;
		// The reply is unescaped and taken from the first BEGIN to the last END, so an END inside
		// the reply survives, as in "<r>1END</r>". A return with no BEGIN gives "".
		assertEquals("<r>1" + end + "</r>", AdapterUtils.splitSoapBody("<return>" + begin + "&lt;r&gt;1" + end + "&lt;/r&gt;" + end + "</return>"));
		assertEquals("", AdapterUtils.splitSoapBody("<return>&lt;r/&gt;" + end + "</return>"));
	}

	@Test
	public void rewritesNestedCdataOnly() {
		// "]]>" is split into "]]]]><![CDATA[>" only when the text holds a CDATA section, so the
		// result can be nested inside another CDATA; the plain "a]]>b" is left as it is.
		assertEquals("<![CDATA[a]]]]><![CDATA[>", AdapterUtils.handleNestingCDATA("<![CDATA[a]]>"));
		assertEquals("a]]>b", AdapterUtils.handleNestingCDATA("a]]>b"));
	}

	@Test
	public void takesTheErrorTextFromTheFileElseTheCode() {
		AdapterExceptionHandler handler = new AdapterExceptionHandler();
		ExternalErrorResponse known = handler.handleAdapterException(new AdapterException("AD_00_0004", "<inner>", null));
		// A known code takes its message from the error-text file, and the exception's own message
		// is kept, escaped, as internalErrorMessage. An unknown code such as AD_99_9999 uses the
		// code itself as the message.
		assertEquals("\u5e94\u6025\u5305\u7c7b\u672a\u5b9a\u4e49", known.getErrorMessage());
		assertTrue(known.toXml().indexOf("<internalErrorMessage>&lt;inner&gt;</internalErrorMessage>") > 0);
		assertEquals("AD_99_9999", handler.handleAdapterException(new AdapterException("AD_99_9999", "", null)).getErrorMessage());
	}

	@Test
	public void formatsAuditTimesFromManyThreads() throws Exception {
		final List wrong = new Vector();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Thread t starts at day t × 400 and steps 7 hours for 2000 dates, so the threads
			// format different dates at the same time. Each result is compared with a formatter
			// owned by that thread, and any mismatch or runtime exception is counted as wrong.
			final long base = t * 400L * 86400000L;
			threads[t] = new Thread() {
				public void run() {
					SimpleDateFormat own = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					for (int i = 0; i < 2000; i++) {
						Date time = new Date(base + i * 7L * 3600000L);
						try {
							if (!own.format(time).equals(AuditLogUtil.convertTimeToStr(time))) wrong.add(time);
						} catch (RuntimeException e) {
							wrong.add(e);
						}
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++) threads[t].join();
		assertEquals(0, wrong.size());
	}
}
