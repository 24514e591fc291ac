package app.recorder;

import p9.a_2;
import p9.c_2;

public class RecorderManager {
    /**
     * Created lazily by getSession; enqueue and release both go through it, so neither sees null.
     */
    private static a_2 session = null;

    public static void enqueue(c_2 d){
        getSession().d(d);
    }
    public static void release(){
        getSession().b();
    }

    // Recreates the container once the previous one has been released
    private static a_2 getSession(){
        if(session==null || session.f()){
            session = new a_2();
        }
        return session;
    }
}
