package com.privonix.touch.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.api.volo.apimodels.MessageDetails;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.fragmentExtras.HeaderPanicButton;

/**
 * Shows a web page in a WebView, for messages that are web surveys. Pages opened from its links
 * stay inside the WebView.
 */
public class BrowserFragment extends BaseFragment implements MainFragment.HeaderOptionsProvider, MainFragment.FooterOptionsProvider
{
    /**
     * What the browser shows: for a web survey message, the survey link in its text.
     */
    public static class ContentSource
    {
        /**
         * The message whose details are fetched, which marks it read.
         */
        final Message message;
        final String url;

        /**
         * The message must be a web survey. The link runs from its scheme to the next white space,
         * e.g. "Please answer https://survey.example/s/42 today" gives
         * "https://survey.example/s/42".
         */
        public ContentSource(Message message)
        {
            this.message = message;

            String text = message.text;
            int start = text.indexOf(Message.WEB_SURVEY_HOST);
            int end = start;
            // Letters directly before the match are taken in as well; the scan stops at the first
            // other character or at the start of the text.
            while (start > 0 && Character.isLetter(text.charAt(start - 1)))
                start--;
            // The link ends at the first white space or the end of the text, so punctuation right
            // after it stays in the url.
            while (end < text.length() && !Character.isWhitespace(text.charAt(end)))
                end++;
            url = text.substring(start, end);
        }
    }

    public interface Callback
    {
        void onMessageRead(Message message);

        void goToPanicOptions();
    }

    private ContentSource contentSource;
    private Callback clientCallback;
    private MessageDetailsGetter messageDetailsGetter;

    private WebView webView;
    private View progressBar;

    /**
     * Both values are used from onViewCreated on, and the callback without a null check.
     */
    public static BrowserFragment createInstance(ContentSource contentSource, Callback callback)
    {
        BrowserFragment fragment = new BrowserFragment();
        fragment.contentSource = contentSource;
        fragment.clientCallback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        messageDetailsGetter = new MessageDetailsGetter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);

        // Surveys are interactive pages, so scripts and their storage are allowed.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PageLoadingHandler());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        webView.loadUrl(contentSource.url);
        // Opening the message's details is what marks it read, as for any other message.
        messageDetailsGetter.getMessageDetails();
    }

    private class PageLoadingHandler extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Shown for every page load, links followed inside the WebView included.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    private class MessageDetailsGetter extends VoloRequestHandler.SimpleCallback<MessageDetails, Void>
    {
        MessageDetailsGetter()
        {
            super(BrowserFragment.this);
        }

        void getMessageDetails()
        {
            VoloRequestHandler.getInstance().getMessageDetails(contentSource.message, MessageDetailsGetter.this);
        }

        @Override
        public boolean onResponse(MessageDetails response, int code, boolean fromCache, Void extra)
        {
            // The base handling runs first, whatever the response.
            super.onResponse(response, code, fromCache, extra);
            // The read is reported only with a response and while the fragment's view still
            // exists.
            if (null != response && null != rootView)
                clientCallback.onMessageRead(contentSource.message);
            return response != null;
        }
    }

    @Override
    public MainFragment.HeaderOptions getHeaderOptions()
    {
        MainFragment.HeaderOptions options = new MainFragment.HeaderOptions();
        UserDetails userDetails = UserDetailsGetter.getSavedUserDetails();
        // As on the other full screen pages, the panic button is hidden only for a known user
        // whose isASAP is false.
        if (userDetails == null || userDetails.isASAP)
        {
            options.rightButton = new HeaderPanicButton()
            {
                @Override
                public void onClick()
                {
                    clientCallback.goToPanicOptions();
                }
            };
        }
        return options;
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions()
    {
        // The page gets the whole screen below the header.
        MainFragment.FooterOptions options = new MainFragment.FooterOptions();
        options.showPanicButtonsNavigation = false;
        options.showNavigationTabs = false;
        return options;
    }
}
