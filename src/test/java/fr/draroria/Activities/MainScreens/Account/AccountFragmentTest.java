package fr.draroria.Activities.MainScreens.Account;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.AppTest;
import fr.draroria.R;

public class AccountFragmentTest extends AppTest {

    @Test
    public void explore() throws Exception {
        String pseudo = signIn();
        Activity main = next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
        click(main, R.id.nav_account);
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("TEXTS " + texts(main.getWindow().getDecorView()));
    }
}
