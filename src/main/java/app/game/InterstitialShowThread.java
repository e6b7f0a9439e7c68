package app.game;

final public class InterstitialShowThread extends Thread {
    public final AdManager owner;
    public InterstitialShowThread(AdManager manager){
        owner = manager;
    }
    @Override
    public void run() {
        super.run();
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A loaded ad is shown after the game view is set to mode 0. Otherwise a load starts
                // and nothing is shown this time.
                if (owner.interstitial != null) {
                    if(owner.gameView!=null){
                    owner.gameView.setMode(0);}
                    owner.interstitial.show(owner.activity);
                } else {
                    owner.loadInterstitial();
                }
            }
        });
    }
}
