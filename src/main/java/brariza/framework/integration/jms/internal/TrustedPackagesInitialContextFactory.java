/*
 * Extends ActiveMQ's JNDI context factory so that each connection factory it creates also gets a
 * list of packages allowed for ObjectMessage payloads, taken from the trustedPackages environment
 * entry.
 */
package brariza.framework.integration.jms.internal;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

/**
 * ActiveMQ의 JNDI InitialContextFactory.<p>
 * JNDI 환경(jndi.properties)의 trustedPackages(쉼표로 구분)를 연결 팩토리가
 * ObjectMessage에서 꺼낼 수 있는 패키지 목록으로 설정한다.
 */
public class TrustedPackagesInitialContextFactory extends ActiveMQInitialContextFactory {

	protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) throws URISyntaxException {
		// Works on a copy, so the caller's environment keeps the entry while the parent factory
		// never sees it.
		Hashtable env = new Hashtable(environment);
		Object trustedPackages = env.remove("trustedPackages");
		ActiveMQConnectionFactory factory = super.createConnectionFactory(env);
		if( trustedPackages != null ) {
			// Splits on commas without trimming, so a value such as "a, b" yields " b" with its
			// leading space.
			factory.setTrustedPackages(Arrays.asList(String.valueOf(trustedPackages).split(",")));
		}
		return factory;
	}
}
