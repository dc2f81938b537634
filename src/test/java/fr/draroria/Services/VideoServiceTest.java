package fr.draroria.Services;

import android.content.Intent;

import org.junit.Test;

import java.lang.reflect.Field;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.AppTest;

public class VideoServiceTest extends AppTest {
    @Test
    public void explore() throws Exception {
        signIn();
        next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
        Field f = VideoService.class.getDeclaredField("serviceIsActive");
        f.setAccessible(true);
        waitFor(() -> true);
        System.out.println("ACTIVE=" + f.get(null) + " state=" + androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
    }
}
