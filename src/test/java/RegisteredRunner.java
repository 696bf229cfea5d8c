import org.junit.Before;
import org.junit.BeforeClass;

/** Sendm started with the sample phone book and registered; each test begins at the main menu. */
public abstract class RegisteredRunner extends SendmRunner {
    @BeforeClass
    public static void startSendm() throws Exception {
        start(BOOK);
        answerRegistration();
    }

    @Before
    public void atMainMenu() throws Exception {
        home();
    }
}
