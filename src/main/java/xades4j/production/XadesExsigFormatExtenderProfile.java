package xades4j.production;

import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.providers.impl.HttpTimeStampTokenProvider;
import xades4j.providers.impl.TSAHttpData;

/** xades4j's format extender, with its time-stamp tokens from the given TSA. */
public class XadesExsigFormatExtenderProfile extends XadesFormatExtenderProfile {

    public XadesExsigFormatExtenderProfile(TSAHttpData tsaHttpData) {
        withTimeStampTokenProvider(new HttpTimeStampTokenProvider(new DefaultMessageDigestProvider(), tsaHttpData));
    }
}
