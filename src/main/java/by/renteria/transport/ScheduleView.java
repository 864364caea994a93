/*
 * Fetches a stop's schedule page and shows weekday and weekend timetables in two tabs.
 * onCreateView reads URL and TITLE from the arguments, builds the tabs hidden, shows a progress
 * bar and starts GetScheduleStop. The task downloads the page with Jsoup off the UI thread and
 * fills schedule_one and schedule_two with HTML; onPostExecute then loads them into the two
 * WebViews and swaps the progress bar for the tabs. The fields are written by the background step
 * and read after it ends.
 */
package by.renteria.transport;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ScheduleView extends Fragment {
    WebView outOne, outTwo;
    String url = "";
    Elements schedule;
    String schedule_red_one;
    String schedule_red_two;
    String schedule_red_one_h;
    String schedule_red_two_h;

    String schedule_one;
    String schedule_two;

    /**
     * Holds the text of the last h3 heading in the first group, used to decide which tab a lone
     * group belongs to.
     */
    String day = "";

    TabHost tabhost;

    //progress bar
    ProgressBar loadScheduleView;

    GetScheduleStop threadScheduleStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schedule_view, container, false);

        Bundle arg = this.getArguments();
        // The fragment has to be created with an arguments Bundle, as NameAdapter does; a missing
        // URL gives an empty string.
        url = arg.getString("URL", "");
        ((AppCompatActivity) this.getContext()).setTitle(arg.getString("TITLE", "Расписание"));

        outOne = rootView.findViewById(R.id.out_one);
        outTwo = rootView.findViewById(R.id.out_two);
        tabhost = rootView.findViewById(android.R.id.tabhost);
        // The tabs stay hidden until onPostExecute has content for them.
        tabhost.setVisibility(View.GONE);
        // setup must run before addTab when the TabHost is found with findViewById.
        tabhost.setup();

        // Таб 1
        TabHost.TabSpec spec = tabhost.newTabSpec("tag1");

        spec.setIndicator("Рабочие дни");
        spec.setContent(R.id.tab1);

        tabhost.addTab(spec);

        // Таб 2
        spec = tabhost.newTabSpec("tag2");

        spec.setIndicator("Выходные");
        spec.setContent(R.id.tab2);

        tabhost.addTab(spec);
        loadScheduleView = rootView.findViewById(R.id.load_schedule_view);
        loadScheduleView.setVisibility(View.VISIBLE);
        threadScheduleStop = new GetScheduleStop();
        // execute hands doInBackground to a background thread, so the network call never blocks
        // the UI.
        threadScheduleStop.execute();
        return rootView;
    }

    public class GetScheduleStop extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                Document document = Jsoup.connect(url).get();
                schedule = document.getElementsByClass("item-rasp-tab");

                // Jsoup treats ~= as a regex search on the id, so any id containing "schedule-2"
                // matches, and likewise "schedule-3" on the next line.
                Elements groupOne = schedule.select("div[id~=schedule-2]");
                Elements groupTwo = schedule.select("div[id~=schedule-3]");
                schedule_red_one ="";
                schedule_red_two = "";
                Elements groupOneHeadings = groupOne.select("h3");
                for (Element e : groupOne) {
                    // Each matching block's inner HTML is appended after a newline to the string
                    // reset just above.
                    schedule_red_one = schedule_red_one + "\n" + e.html();
                }
                // Only the last heading's text survives the loop.
                for (Element o : groupOneHeadings) {
                    day = o.text();
                }

                for (Element e2 : groupTwo) {
                    schedule_red_two = schedule_red_two + "\n" + e2.html();
                }

                // When the second group has content, each tab gets its own group: four
                // non-breaking spaces go before every closing i tag to space the entries, and the
                // h3 heading is dropped.
                if (!schedule_red_two.isEmpty()) {
                    schedule_red_one_h = schedule_red_one.replace("</i>", "&nbsp;&nbsp;&nbsp;&nbsp;</i>");
                    schedule_red_two_h = schedule_red_two.replace("</i>", "&nbsp;&nbsp;&nbsp;&nbsp;</i>");

                    schedule_one = schedule_red_one_h.replace("<h3>будни</h3>", "");
                    schedule_two = schedule_red_two_h.replace("<h3>выходные</h3>", "");
                } else {
                    // With only the first group, its heading chooses the tab: "будни" fills the
                    // weekday tab, and any other heading fills the weekend tab; the other tab gets
                    // the placeholder message.
                    if (day.equals("будни")) {
                        schedule_red_one_h = schedule_red_one.replace("</i>", "&nbsp;&nbsp;&nbsp;&nbsp;</i>");
                        schedule_one = schedule_red_one_h.replace("<h3>будни</h3>", "");

                        schedule_two = "<font color='#000'>Информация отсутствует</font>";
                    } else {
                        // The lone group is moved into the weekend string and formatted the same
                        // way.
                        schedule_red_two = schedule_red_one;

                        schedule_red_two_h = schedule_red_two.replace("</i>", "&nbsp;&nbsp;&nbsp;&nbsp;</i>");
                        schedule_two = schedule_red_two_h.replace("<h3>выходные</h3>", "");

                        schedule_one = "<font color='#000'>Информация отсутствует</font>";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The page could not be fetched, so both tabs say so instead of staying blank.
                schedule_one = "<font color='#000'>Сервер с расписанием временно недоступен. Попробуйте позже</font>";
                schedule_two = schedule_one;
            }
            // The return value is unused; onPostExecute reads the fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread after doInBackground, so views can be touched here.
            // loadData would read the content as a data URL and cut it at the first '#'.
            outOne.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            outOne.loadDataWithBaseURL(null, schedule_one, "text/html", "UTF-8", null);
            outTwo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            outTwo.loadDataWithBaseURL(null, schedule_two, "text/html", "UTF-8", null);
            tabhost.setVisibility(View.VISIBLE);
            // The progress bar is hidden whether the fetch succeeded or the fallback text is
            // shown.
            loadScheduleView.setVisibility(View.GONE);
        }
    }
}
