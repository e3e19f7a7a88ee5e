/*
 * Builds a static help screen: it inflates the instructions layout, sets the host activity's
 * toolbar subtitle, and fills two text views with a fixed heading and an HTML-formatted body.
 */
package app.webcam;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alladex.meteolivewebcam.MainActivity;
import com.alladex.meteolivewebcam.R;

public class InstructionsFragment extends Fragment {


    /**
     * Holds the inflated layout so the text views looked up below come from this fragment's own
     * hierarchy; it is replaced each time onCreateView runs.
     */
    View rootView;

    /**
     * Set in onCreate from the lifecycle bundle, which is null when the fragment is created for
     * the first time.
     */
    private Bundle savedState;



    // Keeps the bundle handed over by the fragment lifecycle.
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;
    }





    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the container is passed only so the layout's root gets matching layout
        // parameters.
        rootView = (View) inflater.inflate(R.layout.instruzioni_app, container, false);

        ((MainActivity)getActivity()).setToolbarSubtitle("Istruzioni");

        // Both ids must exist in the inflated layout, since findViewById returns null for a
        // missing id and the following setText would then throw NullPointerException.
        TextView title = (TextView) rootView.findViewById(R.id.tipstv);
        title.setText("ISTRUZIONI");

        TextView text = (TextView) rootView.findViewById(R.id.tipstvtext);
        // Html.fromHtml turns the br tags into line breaks and the &agrave; entities into accented
        // letters. Plain setText would show them as raw markup.
        text.setText(Html.fromHtml("Cliccando sull'icona in alto a sinistra, avrete la possibilit&agrave; di scegliere tra la schermata home, oppure tra tutte le regioni d'Italia dove sono posizionate le cam.<br>Nella sezione HOME, avrete la possibilit&agrave; di scegliere tra la visualizzazione dell'evoluzione meteo in tempo reale, la previsione delle temperature del giorno successivo, la mappa delle fulminazioni e l'evoluzione meteo di tutta l'Europa semplicemente cliccando sulle varie voci.<br>Selezionando invece una qualsiasi regione, avrete accesso a tutte le cam che si trovano in tale regione.<br>Cliccando sul punto presente nella mappa, avrete la possibilit&agrave; di visualizzare tutte le cam.<br>E con un semplice tocco sulla foto, potete ingrandirla e visualizzarla a schermo intero.<br>"));





        return rootView;
    }
}
