package brariza.framework.admin;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Admin 서버를 기동한다. admin-context.xml의 서비스들을 만들고, 종료될 때까지 수행되며 종료시 컨텍스트를 닫는다.
 */
public class AdminServer {

	/** 서비스들을 만들어 시작한 컨텍스트를 반환한다. JVM이 종료될 때 컨텍스트가 닫힌다. */
	public static ConfigurableApplicationContext start() {
		ConfigurableApplicationContext context = new ClassPathXmlApplicationContext("admin-context.xml");
		context.registerShutdownHook();
		return context;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}
}
