package com.elmera.oneap.support.opensearch.model;

import com.amazon.opendistroforelasticsearch.security.tools.Hasher;
import com.opencsv.bean.CsvBindByName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of the users CSV, bound by the header names username, password and backend_roles.
 */
public class OpenSearchUser {
    @CsvBindByName(column = "username")
    private String username;

    @CsvBindByName(column = "password")
    private String password;

    // Several roles in one cell, separated by ';'.
    @CsvBindByName(column = "backend_roles")
    private String backendRoles;

    public String getUsername() {
        return username;
    }

    /**
     * The user's entry of an internal-users file: the bcrypt hash of the password and the roles.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("hash", Hasher.hash(password.toCharArray()));
        List<String> roles = new ArrayList<>();
        if (backendRoles != null && !backendRoles.isEmpty()) {
            roles.addAll(Arrays.asList(backendRoles.split(";")));
        }
        map.put("backend_roles", roles);
        return map;
    }
}
